/*
 * Loads key/value text into a Properties table where a chosen character separates key from value,
 * in place of the standard separator handling. loadFromString first runs the string through
 * LzwDecoder (open, then decode) and hands the resulting bytes to load. load parses them as
 * ISO-8859-1 line by line and puts each pair into the table, so a later duplicate key replaces the
 * earlier value.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

public class DelimitedProperties extends Properties {
	public char separatorChar;

	/**
	 * Only the first character of the argument is used; an empty string throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public DelimitedProperties(String separatorChar) {
		this.separatorChar = separatorChar.toCharArray()[0];
	}

	public synchronized void loadFromString(String data) throws IOException {
		LzwDecoder mdcIO = new LzwDecoder();
		ByteArrayOutputStream responseStream = mdcIO.open(data);
		mdcIO.decode();
		// The bytes are taken from the stream that open returned, after decode has run on it.
		ByteArrayInputStream fileInputStream = new ByteArrayInputStream(
				responseStream.toByteArray());
		load(fileInputStream);
		fileInputStream = null;
	}

	/**
	 * Reads key/value lines like Properties.load, with the configured
	 * separator character (or ':') between key and value.
	 */
	@Override
	public synchronized void load(InputStream inStream) throws IOException {
		// One buffer serves the key and then the value. It doubles whenever it is full, and the
		// key is copied into a String before the value loop overwrites the buffer.
		char[] convtBuf = new char[80];
		int keyLen;
		int valueLen;
		char c;

		BufferedReader br = new BufferedReader(new InputStreamReader(inStream,
				"8859_1"));
		int a = br.read();
		while (true) {
			switch (a) {
			case -1:
				return;
			case '\t':
			case '\n':
			case '\r':
			case ' ':
				a = br.read();
				continue;
			case '!':
			case '#':
				// skip the comment up to the end of the line
				do {
					a = br.read();
				} while (a >= 0 && a != '\n' && a != '\r');
				continue;
			}

			// the key ends at the separator, a tab or the end of the line
			keyLen = 0;
			// Unlike Properties.load, a space does not end the key, and ':' counts as a separator
			// only right after the key. With separator '=', "a:b=1" gives key "a:b" and value "1",
			// and "name = x y" gives key "name" and value "x y" once the trailing spaces of the
			// key are trimmed.
			while (a >= 0 && a != separatorChar && a != '\t' && a != '\n'
					&& a != '\r') {
				if (keyLen >= convtBuf.length) {
					int newLength = 2 * convtBuf.length;
					char[] buf = new char[newLength];
					System.arraycopy(convtBuf, 0, buf, 0, convtBuf.length);
					convtBuf = buf;
				}
				convtBuf[keyLen++] = (char) a;
				a = br.read();
			}
			while (keyLen > 0 && convtBuf[keyLen - 1] == ' ') {
				keyLen--;
			}

			while (a == ' ' || a == '\t') {
				a = br.read();
			}
			// At most one separator is consumed, so "k==v" stores the value "=v".
			if (a == separatorChar || a == ':') {
				a = br.read();
			}

			while (a == ' ' || a == '\t') {
				a = br.read();
			}

			String key = new String(convtBuf, 0, keyLen);

			valueLen = 0;
			// The value runs to the end of the physical line and keeps trailing spaces; escapes
			// are decoded only here, never in the key.
			while (a >= 0 && a != '\n' && a != '\r') {
				if (a == '\\') {
					a = br.read();
					switch (a) {
					case 't':
						c = '\t';
						a = br.read();
						break;
					case 'r':
						c = '\r';
						a = br.read();
						break;
					case 'n':
						c = '\n';
						a = br.read();
						break;
					case '\n':
						// line continuation: skip the blanks leading the next line
						while ((a = br.read()) == ' ' || a == '\t') {
						}
						continue;
					// A backslash before CR continues the line only when CR is followed by LF, a
					// space or a tab; otherwise the CR is dropped and the character after it
					// becomes value text.
					case '\r':
						a = br.read();
						if (a != '\n' && a != ' ' && a != '\t') {
							continue;
						}
						while ((a = br.read()) == ' ' || a == '\t') {
						}
						continue;
					case 'u': {
						int code = 0;
						int digit;
						while ((digit = br.read()) == 'u') {
						}
						// a 'u' not followed by a hex digit is kept as it stands
						if ("0123456789abcdefABCDEF".indexOf(digit) < 0) {
							c = 'u';
							a = digit;
							break;
						}
						hex: for (int j = 0; j < 4; j++) {
							a = br.read();
							switch (digit) {
							case '0':
							case '1':
							case '2':
							case '3':
							case '4':
							case '5':
							case '6':
							case '7':
							case '8':
							case '9':
								code = (code << 4) + digit - '0';
								break;
							case 'A':
							case 'B':
							case 'C':
							case 'D':
							case 'E':
							case 'F':
								code = (code << 4) + 10 + digit - 'A';
								break;
							case 'a':
							case 'b':
							case 'c':
							case 'd':
							case 'e':
							case 'f':
								code = (code << 4) + 10 + digit - 'a';
								break;
							default:
								break hex;
							}
							digit = a;
						}
						c = (char) code;
						break;
					}
					// Any other escaped character stands for itself, so "\\" gives one backslash
					// and "\=" a literal '='.
					default:
						c = (char) a;
						a = br.read();
					}
				} else {
					c = (char) a;
					a = br.read();
				}

				if (valueLen >= convtBuf.length) {
					int newLength = 2 * convtBuf.length;
					char[] buf = new char[newLength];
					System.arraycopy(convtBuf, 0, buf, 0, convtBuf.length);
					convtBuf = buf;
				}

				convtBuf[valueLen++] = c;
			}

			String value = new String(convtBuf, 0, valueLen);

			this.put(key, value);
		}
	}

}
