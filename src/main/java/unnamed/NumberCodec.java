package unnamed;

import java.math.BigDecimal;

/**
 * Text form of the numeric fields on the wire. A whole number is written in ValueCodec's scaled
 * form (trailing zeros as a letter a to i, 1500 is "b15"); any other value as plain decimal text
 * without exponent. Values that a float holds exactly are written with float precision, so a
 * float field widened to double comes back unchanged. The parse methods read both forms.
 */
public class NumberCodec {

	public static String format(double value) {
		if (value == Math.rint(value) && Math.abs(value) < 1e15)
			return ValueCodec.toScaledString((long) value);
		if (Double.isNaN(value) || Double.isInfinite(value))
			return String.valueOf(value);
		String text = (value == (float) value) ? Float.toString((float) value) : Double.toString(value);
		return new BigDecimal(text).stripTrailingZeros().toPlainString();
	}

	public static double parseDouble(String text) {
		int zeros = scale(text);
		if (zeros == 0)
			return Double.parseDouble(text);
		return Long.parseLong(text.substring(1)) * Math.pow(10, zeros);
	}

	public static long parseLong(String text) {
		int zeros = scale(text);
		if (zeros == 0)
			return Long.parseLong(text);
		long value = Long.parseLong(text.substring(1));
		for (int i = 0; i < zeros; i++)
			value *= 10;
		return value;
	}

	public static int parseInt(String text) {
		return (int) parseLong(text);
	}

	private static int scale(String text) {
		char c = text.length() > 1 ? text.charAt(0) : 0;
		return (c >= 'a' && c <= 'i') ? c - 'a' + 1 : 0;
	}
}
