package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TextTable2 {
	private String delimiter;
	private int[] columnWidths;
	private List<String[]> rows;
	private int alignment = ALIGN_LEFT;

	/**
	 * Align an item within a column to the left
	 */
	public static final int ALIGN_LEFT = 1;
	/**
	 * Align an item within a column to the centre
	 */
	public static final int ALIGN_CENTER = 2;
	/**
	 * Align an item within a column to the right
	 */
	public static final int ALIGN_RIGHT = 3;

	private static final String BORDER = "|";
	private static final String HORIZONTAL = "-";
	private static final String PADDING = " ";

	/**
	 * Equivalent to TextTable2(delim, ALIGN_LEFT)
	 * 
	 * @param delim
	 *            The delimiter to use to divide up items in rows passed to
	 *            addRow and setHeader.
	 */
	public TextTable2(String delim) {
		this.delimiter = delim;
	}

	/**
	 * @param delim
	 *            The delimiter to use to divide up items in rows passed to
	 *            addRow and setHeader.
	 * @param align
	 *            One of ALIGN_LEFT, ALIGN_CENTER or ALIGN_RIGHT
	 */
	public TextTable2(String delim, int align) {
		this.delimiter = delim;
		this.alignment = align;
	}

	/**
	 * The header row for the table.
	 */
	public void setHeader(String row) {
		storeRow(row, true);
	}

	/**
	 * Add a row to the table
	 */
	public void addRow(String row) {
		storeRow(row, false);
	}

	private final void storeRow(String row, boolean header) {
		String[] split = row.split(delimiter);

		if (header) {
			columnWidths = new int[split.length];
			rows = new ArrayList<String[]>();
		}

		// split drops trailing empty fields, so a short row is padded with empty cells
		int fields = split.length;
		split = Arrays.copyOf(split, Math.max(fields, columnWidths.length));
		Arrays.fill(split, fields, split.length, "");

		// calculate the maximimum width of item in each column
		for (int i = 0; i < columnWidths.length; i++) {
			int n = split[i].length();
			if (n > columnWidths[i]) {
				columnWidths[i] = n;
			}
		}

		rows.add(split);
	}

	/**
	 * Render the rows that have been added with addRow as a text table with
	 * columns aligned.
	 */
	public String render() {
		// first column drawn includes a border
		int totalLineWidth = BORDER.length();
		// then as all columns except the first include the horizontal padding
		// and the align sequence, they're all the same width
		for (int i = 0; i < columnWidths.length; i++) {
			totalLineWidth += (columnWidths[i] + BORDER.length() + 2 * PADDING
					.length());
		}

		StringBuffer output = new StringBuffer(buildSeparator(totalLineWidth));

		for (int i = 0; i < rows.size(); i++) {

			String[] cols = rows.get(i);

			for (int j = 0; j < cols.length; j++) {
				boolean firstColumn = (j == 0);

				output.append(formatCell(cols[j], columnWidths[j], firstColumn));
			}

			output.append("\n");

			// add a divider below the first row as it will be a header
			if (i == 0) {
				output.append(buildSeparator(totalLineWidth));
			}
		}

		// ending column divider
		output.append(buildSeparator(totalLineWidth));

		return output.toString();
	}

	private final String buildSeparator(int len) {
		StringBuffer line = new StringBuffer();
		for (int i = 0; i < len; i++) {
			line.append(HORIZONTAL);
		}
		line.append("\n");
		return line.toString();
	}

	private final String formatCell(String data, int columnWidth,
			boolean firstColumn) {
		StringBuffer output = new StringBuffer();

		if (firstColumn) {
			output.append(BORDER);
		}

		output.append(PADDING);
		output.append(alignText(data, columnWidth));
		output.append(PADDING);
		output.append(BORDER);

		return output.toString();
	}

	private final String alignText(String data, int width) {
		StringBuffer out = new StringBuffer();
		int rpadding = 0;
		int lpadding = 0;
		int sumpadding = width - data.length();

		switch (alignment) {
		case ALIGN_LEFT:
			rpadding = sumpadding;
			break;
		case ALIGN_CENTER:
			lpadding = sumpadding / 2;
			rpadding = sumpadding - lpadding;
			break;
		case ALIGN_RIGHT:
			lpadding = sumpadding;
			break;
		}

		for (int i = 0; i < lpadding; i++) {
			out.append(" ");
		}

		out.append(data);

		for (int i = 0; i < rpadding; i++) {
			out.append(" ");
		}

		return out.toString();
	}

}
