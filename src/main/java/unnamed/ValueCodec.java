/*
 * Converts between plain numbers and a short text form in which a letter from 'a' to 'i' stands
 * for one to nine trailing zeros. It also maps numeric type codes onto group codes and frame codes
 * through fixed tables. Every method is static and none of them share state.
 */
package unnamed;

public class ValueCodec {
	/**
	 * The first character is skipped. If the second is 'a' to 'i', the digits after it are
	 * multiplied by 10 up to 10^9, so "xb25" gives 2500; otherwise the rest is parsed as it
	 * stands, so "x123" gives 123. Non-numeric text gives 0, and the product is not range-checked,
	 * so a result beyond int range wraps.
	 */
	public static int parseScaledInt(String num) {
		int result = 0;
		byte[] dp = num.getBytes();
		try {
			// Only the second byte is inspected; an empty or one-character string throws here
			// inside the try and yields 0.
			switch (dp[1]) {
			case (byte) 'a':
				result = Integer.parseInt(num.substring(2)) * 10;
				break;
			case (byte) 'b':
				result = Integer.parseInt(num.substring(2)) * 100;
				break;
			case (byte) 'c':
				result = Integer.parseInt(num.substring(2)) * 1000;
				break;
			case (byte) 'd':
				result = Integer.parseInt(num.substring(2)) * 10000;
				break;
			case (byte) 'e':
				result = Integer.parseInt(num.substring(2)) * 100000;
				break;
			case (byte) 'f':
				result = Integer.parseInt(num.substring(2)) * 1000000;
				break;
			case (byte) 'g':
				result = Integer.parseInt(num.substring(2)) * 10000000;
				break;
			case (byte) 'h':
				result = Integer.parseInt(num.substring(2)) * 100000000;
				break;
			case (byte) 'i':
				result = Integer.parseInt(num.substring(2)) * 1000000000;
				break;
			default:
				result = Integer.parseInt(num.substring(1));
			}
		} catch (Exception error) {
			result = 0;
		}
		dp = null;
		return result;
	}

	/**
	 * Follows the same rules as parseScaledInt with long arithmetic, so "xi5" gives 5000000000
	 * without wrapping.
	 */
	public static long parseScaledLong(String num) {
		long result = 0;
		byte[] dp = num.getBytes();
		try {
			switch (dp[1]) {
			case (byte) 'a':
				result = Long.parseLong(num.substring(2)) * 10L;
				break;
			case (byte) 'b':
				result = Long.parseLong(num.substring(2)) * 100L;
				break;
			case (byte) 'c':
				result = Long.parseLong(num.substring(2)) * 1000L;
				break;
			case (byte) 'd':
				result = Long.parseLong(num.substring(2)) * 10000L;
				break;
			case (byte) 'e':
				result = Long.parseLong(num.substring(2)) * 100000L;
				break;
			case (byte) 'f':
				result = Long.parseLong(num.substring(2)) * 1000000L;
				break;
			case (byte) 'g':
				result = Long.parseLong(num.substring(2)) * 10000000L;
				break;
			case (byte) 'h':
				result = Long.parseLong(num.substring(2)) * 100000000L;
				break;
			case (byte) 'i':
				result = Long.parseLong(num.substring(2)) * 1000000000L;
				break;
			default:
				result = Long.parseLong(num.substring(1));
			}
		} catch (Exception error) {
			result = 0;
		}
		dp = null;
		return result;
	}

	/**
	 * Strips up to nine trailing zeros and prefixes the matching letter: 2500 loses two zeros and
	 * becomes "b25", 7 stays "7", and 10^12 stops after nine divisions as "i1000". A negative
	 * value keeps its sign after the letter, so -300 gives "b-3".
	 */
	public static String toScaledString(long value) {
		if (value == 0)
			return "0";
		int mod = 0;
		while (value % 10 == 0 && mod < 9) {
			value /= 10;
			mod++;
		}
		String val = "";
		switch (mod) {
		case 0:
			val = val + value;
			break;
		case 1:
			val = val + "a" + value;
			break;
		case 2:
			val = val + "b" + value;
			break;
		case 3:
			val = val + "c" + value;
			break;
		case 4:
			val = val + "d" + value;
			break;
		case 5:
			val = val + "e" + value;
			break;
		case 6:
			val = val + "f" + value;
			break;
		case 7:
			val = val + "g" + value;
			break;
		case 8:
			val = val + "h" + value;
			break;
		case 9:
			val = val + "i" + value;
			break;
		default:
			val = val + value;
		}
		return val;
	}

	/**
	 * Collapses related codes onto one representative: 60–67 and 86 go to 0, 74–84 to 2, 50 and
	 * 68–73 to 10, and 88–91 to 14. Any other code, including the representatives themselves,
	 * comes back unchanged.
	 */
	public static byte typeGroup(byte type) {
		switch (type) {
		case 0:
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 86:
			return 0;
		case 2:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
			return 2;
		case 10:
		case 50:
		case 68:
		case 69:
		case 70:
		case 71:
		case 72:
		case 73:
			return 10;
		case 14:
		case 88:
		case 89:
		case 90:
		case 91:
			return 14;
		default:
			return type;
		}
	}

	/**
	 * Uses the same table as typeGroup, except that 50 goes to 26 with 30–49 and 52 instead of
	 * going to 10.
	 */
	public static byte getExtendedTypeGrp(byte type) {
		switch (type) {
		case 0:
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 86:
			return 0;
		case 2:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
			return 2;
		case 10:
		case 68:
		case 69:
		case 70:
		case 71:
		case 72:
		case 73:
			return 10;
		case 14:
		case 88:
		case 89:
		case 90:
		case 91:
			return 14;
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 41:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
		case 50:
		case 52:
			return 26;
		default:
			return type;
		}
	}

	/**
	 * Every code that getExtendedTypeGrp sends to 0, 2, 10 or 14 gives 1; 32 and 41 give 8; 50 and
	 * 52 give 16. The remaining codes from 30 to 49, and any unlisted code, give 0.
	 */
	public static byte getFrameType(int type) {
		switch (type) {
		case 0:
		case 2:
		case 10:
		case 14:
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
		case 69:
		case 70:
		case 71:
		case 72:
		case 73:
		case 74:
		case 75:
		case 76:
		case 77:
		case 78:
		case 79:
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 86:
		case 88:
		case 89:
		case 90:
		case 91:
			return 1;
		case 30:
		case 31:
		case 33:
		case 34:
		case 35:
		case 36:
		case 37:
		case 38:
		case 39:
		case 40:
		case 42:
		case 43:
		case 44:
		case 45:
		case 46:
		case 47:
		case 48:
		case 49:
			return 0;
		case 32:
		case 41:
			return 8;
		case 50:
		case 52:
			return 16;
		default:
			return 0;
		}
	}
}
