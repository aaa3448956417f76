package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** TextTable2 renders delimited lines as a table with the chosen alignment. */
public class TextTable2Test {

    @Test
    public void cellsAreRightAlignedWhenAsked() {
        TextTable2 table = new TextTable2(";", TextTable2.ALIGN_RIGHT);
        table.setHeader("Symbol;Qty");
        table.addRow("AB;1250");
        table.addRow(";7");

        assertEquals("-----------------\n"
                + "| Symbol |  Qty |\n"
                + "-----------------\n"
                + "|     AB | 1250 |\n"
                + "|        |    7 |\n"
                + "-----------------\n", table.render());
    }

    @Test
    public void rowWithAnEmptyLastFieldKeepsItsCell() {
        TextTable2 table = new TextTable2(";", TextTable2.ALIGN_RIGHT);
        table.setHeader("Symbol;Qty");
        table.addRow("AB;");

        assertEquals("----------------\n"
                + "| Symbol | Qty |\n"
                + "----------------\n"
                + "|     AB |     |\n"
                + "----------------\n", table.render());
    }
}
