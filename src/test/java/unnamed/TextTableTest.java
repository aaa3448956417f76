package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** TextTable renders delimited lines as a table, the first line as its header. */
public class TextTableTest {

    @Test
    public void rowsRenderUnderTheHeaderInPaddedColumns() {
        TextTable table = new TextTable(",");
        table.setHeader("Symbol,Qty");
        table.addRow("AB,1250");
        table.addRow(",7");

        assertEquals("-----------------\n"
                + "| Symbol | Qty  |\n"
                + "-----------------\n"
                + "| AB     | 1250 |\n"
                + "|        | 7    |\n"
                + "-----------------\n", table.render());
    }

    @Test
    public void rowWithAnEmptyLastFieldKeepsItsCell() {
        TextTable table = new TextTable(",");
        table.setHeader("Symbol,Qty");
        table.addRow("AB,");

        assertEquals("----------------\n"
                + "| Symbol | Qty |\n"
                + "----------------\n"
                + "| AB     |     |\n"
                + "----------------\n", table.render());
    }
}
