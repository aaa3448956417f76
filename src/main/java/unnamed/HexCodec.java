package unnamed;

/**
 * Used to encode and decode bytes as hexadecimal text.
 */

public class HexCodec
{
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
			'9', 'a', 'b', 'c', 'd', 'e', 'f' };

	/**
	 * Decodes hex into bytes.
	 * 
	 * @param data
	 *            char[] containing hex encoded data
	 * @return byte[] containing decoded data
	 */

	public static byte[] decodeHex(char[] data) throws Exception
	{
		int len = data.length;

		// Each byte needs two digits, so an odd length is rejected before any output is allocated.
		if ((len & 0x01) != 0)
			throw new Exception("Odd number of characters.");

		byte[] out = new byte[len >> 1];

		// two characters form the hex value.
		for (int i = 0, j = 0; j < len; i++) {
			// High digit is read at j, then j advances; e.g. "3f" gives (3 << 4) | 15 = 63.
			int f = digitOf(data[j], j++) << 4;
			f = f | digitOf(data[j], j);
			j++;
			out[i] = (byte) (f & 0xFF);
		}

		return out;
	}

	public static int digitOf(char chr, int index) throws Exception
	{
		// Upper-case digits are accepted too, although encoding only emits lower case.
		int digit = Character.digit(chr, 16);
		if (digit == -1)
			throw new Exception("Illegal hexadecimal charcter " + chr + " at index " + index);

		return digit;

	}

	/**
	 * Converts an array of bytes into an array of characters representing the
	 * hex equivolent.
	 * 
	 * @param data
	 *            The byte array to be converted
	 * @return An array of characters representing the hex value of
	 *         <code>data</code>.
	 */

	public static char[] encodeHex(byte[] data)
	{
		int l = data.length;
		char[] out = new char[l << 1];

		for (int i = 0, j = 0; i < l; i++) {
			// Masking first drops the sign extension of negative bytes; e.g. -1 yields "ff".
			out[j++] = HEX_DIGITS[(0xF0 & data[i]) >>> 4];
			out[j++] = HEX_DIGITS[0x0F & data[i]];
		}

		return out;
	}

	/**
	 * Decodes hex formated input text (as a byte array) into a byte array.
	 * 
	 * @return A byte[] containing binary encoded decrypted_data.
	 */

	public byte[] decodeBytes(byte[] encrypted_data) throws Exception
	{
		String StrEnc = new String(encrypted_data);

		char[] ChrEnc = StrEnc.toCharArray();
		return decodeHex(ChrEnc);
	}

	/**
	 * Encodes binary input as a byte array.
	 * 
	 * @return A byte[] containing hex encoded data.
	 */

	public byte[] encodeBytes(byte[] decrypted_data)
	{
		char[] chr_enc = encodeHex(decrypted_data);
		return new String(chr_enc).getBytes();
	}

}
