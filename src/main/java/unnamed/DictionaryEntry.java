/*
 * Holds one dictionary entry: a prefix code and the byte appended to it.
 */
package unnamed;

public class DictionaryEntry {

	public int prefixCode;
	public int suffixByte;

    public DictionaryEntry( int prefixCode,
			    int suffixByte) {
        this.prefixCode = prefixCode;
        this.suffixByte = suffixByte;

    }
}
