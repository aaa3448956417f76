package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

// Splits delimited lines into columns and renders them as a plain-text table; the first line is the header.
public class TextTable 
{
    private String delimiter;
    private int[] columnWidths;
    private List<String[]> rows;
    private int alignment = 1;
    public static final int LEFT = 1;
    public static final int CENTER = 2;
    public static final int RIGHT = 3;
    private static final String PIPE = "|";
    private static final String DASH = "-";
    private static final String SPACE = " ";

    public TextTable(String delimiter) {
        this.delimiter = delimiter;
    }

    public TextTable(String delimiter, int alignment) {
        this.delimiter = delimiter;
        this.alignment = alignment;
    }

    public void setHeader(String headerString) {
        addLine(headerString, true);
    }

    public void addRow(String columnValueString) {
        addLine(columnValueString, false);
    }

    private final void addLine(String str, boolean header) {
        String[] temp = str.split(this.delimiter);
        if (header) {
            this.columnWidths = new int[temp.length];
            this.rows = new ArrayList<String[]>();
        }
        // split drops trailing empty fields, so a short row is padded with empty cells
        int fields = temp.length;
        temp = Arrays.copyOf(temp, Math.max(fields, this.columnWidths.length));
        Arrays.fill(temp, fields, temp.length, "");
        String buf;
        for (int i = 0; i < this.columnWidths.length; ++i) {
            buf = temp[i];
            int len;
            if ((len = buf.length()) > this.columnWidths[i]) {
                this.columnWidths[i] = len;
            }
        }
        this.rows.add(temp);
    }

    public String render() {
        int totalWidth = 1;
        for (int i = 0; i < this.columnWidths.length; ++i) {
            totalWidth += this.columnWidths[i] + 3;
        }
        StringBuffer buf;
        final StringBuffer output = buf = new StringBuffer(this.buildSeparator(totalWidth));
        for (int j = 0; j < this.rows.size(); ++j) {
            final String[] row = this.rows.get(j);
            for (int k = 0; k < row.length; ++k) {
                final boolean firstColumn = k == 0;
                buf.append(this.formatCell(row[k], this.columnWidths[k], firstColumn));
            }
            buf.append("\n");
            if (j == 0) {
                buf.append(this.buildSeparator(totalWidth));
            }
        }
        buf.append(this.buildSeparator(totalWidth));
        return output.toString();
    }

    private final String buildSeparator(final int width) {
        final StringBuffer buf = new StringBuffer();
        for (int i = 0; i < width; ++i) {
            buf.append("-");
        }
        buf.append("\n");
        return buf.toString();
    }

    private final String formatCell(final String cell, final int columnWidth, final boolean firstColumn) {
        final StringBuffer buf = new StringBuffer();
        if (firstColumn) {
            buf.append("|");
        }
        buf.append(" ");
        buf.append(this.padText(cell, columnWidth));
        buf.append(" ");
        buf.append("|");
        return buf.toString();
    }

    private final String padText(final String cell, final int columnWidth) {
        final StringBuffer buf = new StringBuffer();
        final int len = cell.length();
        int before = 0;
        int after = 0;
        final int diff = columnWidth - len;
        switch (this.alignment) {
            case 1: {
                after = diff;
                break;
            }
            case 2: {
                before = diff / 2;
                after = diff - before;
                break;
            }
            case 3: {
                before = diff;
                break;
            }
        }
        for (int j = 0; j < before; ++j) {
            buf.append(" ");
        }
        buf.append(cell);
        for (int k = 0; k < after; ++k) {
            buf.append(" ");
        }
        return buf.toString();
    }
}
