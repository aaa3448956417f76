package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import org.junit.Test;

/** ReverseLineReader returns a file's last lines, newest first. */
public class ReverseLineReaderTest {

    @Test
    public void lastLinesComeNewestFirst() throws Exception {
        Files.write(new File("tail.log").toPath(), "one\ntwo\nthree\r\nfour".getBytes());

        assertEquals("four$three$", ReverseLineReader.readLastLines("tail.log", 2));
    }

    @Test
    public void fileEndingInALineBreakOrShorterThanAskedGivesItsLines() throws Exception {
        Files.write(new File("ends.log").toPath(), "one\ntwo\nthree\n".getBytes());
        Files.write(new File("short.log").toPath(), "one\ntwo".getBytes());

        assertEquals("three$two$", ReverseLineReader.readLastLines("ends.log", 2));
        assertEquals("two$one$", ReverseLineReader.readLastLines("short.log", 5));
    }

    @Test(expected = FileNotFoundException.class)
    public void missingFileIsReported() throws Exception {
        ReverseLineReader.readLastLines("no-such.log", 2);
    }
}
