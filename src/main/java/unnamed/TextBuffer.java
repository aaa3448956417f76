/*
 * Implements a growable, serializable char buffer usable as a CharSequence, with a copy-on-write
 * flag. Characters live in value up to count, and growBuffer enlarges the array when an edit needs
 * room. Once markShared sets the flag, setLength, setCharAt, delete, deleteCharAt, replace, insert
 * and reverse copy the array through unshare before writing. getValue hands out the live array,
 * while toString copies count chars into a new String.
 */
package unnamed;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class TextBuffer implements Serializable, CharSequence {
	/**
	 * Only the first count chars are content; the rest is spare capacity.
	 */
	private char value[];
	private int count = 0;
	/**
	 * Set by markShared and cleared whenever value is replaced by a new array.
	 */
	private boolean shared;
	public static final long serialVersionUID = 3688685877147921107L;
/**
 * Used in place of a null argument in append(TextBuffer), so null appends the four chars null, as
 * append(String) does.
 */
private static final TextBuffer NULL_TEXT = new TextBuffer("null");

	public TextBuffer() {
		this(16);
	}

	public TextBuffer(int capacity) {
		value = new char[capacity];
		shared = false;
	}

	/**
	 * str must be non-null because its length is read first; 16 spare slots are added.
	 */
	public TextBuffer(String str) {
		this(str.length() + 16);
		append(str);
	}

	@Override
	public int length() {
		return count;
	}

	public int capacity() {
		return value.length;
	}

	/**
	 * Copies into a fresh array of the same capacity, moving only the count live chars, so later
	 * writes no longer reach the old array.
	 */
	private final void unshare() {
		char[] copy = new char[value.length];
		System.arraycopy(value, 0, copy, 0, count);
		value = copy;
		shared = false;
		copy = null;
	}

	public void ensureCapacity(int minimumCapacity) {
		if (minimumCapacity > value.length) {
			growBuffer(minimumCapacity);
		}
	}

	/**
	 * New capacity is twice the old plus two, raised to the request if larger, and capped at
	 * Integer.MAX_VALUE when the int overflows negative. Example: capacity 16 needing 20 grows to
	 * 34, needing 40 grows to 40. The new array is private, so shared is cleared.
	 */
	private final void growBuffer(int minimumCapacity) {
		int newCapacity = (value.length + 1) * 2;
		if (newCapacity < 0) {
			newCapacity = Integer.MAX_VALUE;
		} else if (minimumCapacity > newCapacity) {
			newCapacity = minimumCapacity;
		}
		char[] copy = new char[newCapacity];
		System.arraycopy(value, 0, copy, 0, count);
		value = copy;
		shared = false;
		copy = null;
	}
	
	/**
	 * Extending pads with '\0'. Shrinking only moves count, except that a shared buffer is copied,
	 * or replaced by a fresh 16-char array when cut to zero.
	 */
	public void setLength(int newLength) {
		if (newLength < 0) {
			throw new StringIndexOutOfBoundsException(newLength);
		}
		if (newLength > value.length) {
			growBuffer(newLength);
		}
		if (count < newLength) {
			if (shared) {
				unshare();
			}
			for (; count < newLength; count++) {
				value[count] = '\0';
			}
		} else {
			count = newLength;
			if(shared) {
				if(newLength > 0) {
					unshare();
				} else {
					value = new char[16];
					shared = false;
				}
			}
		}
	}

	public char charAt(int index) {
		if ((index >= 0) && (index < count)) {
			return value[index];
		}
		throw new StringIndexOutOfBoundsException(index);
	}

	public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin) {
		if (srcBegin < 0) {
			throw new StringIndexOutOfBoundsException(srcBegin);
		} else if ((srcEnd < 0) || (srcEnd > count)) {
			throw new StringIndexOutOfBoundsException(srcEnd);
		} else if (srcBegin > srcEnd) {
			throw new StringIndexOutOfBoundsException("srcBegin > srcEnd");
		}
		System.arraycopy(value, srcBegin, dst, dstBegin, srcEnd - srcBegin);
	}

	public void setCharAt(int index, char ch) {
		if ((index < 0) || (index >= count)) {
			throw new StringIndexOutOfBoundsException(index);
		}
		if (shared) {
			unshare();
		}
		value[index] = ch;
	}

	public TextBuffer append(Object o){
		return append(String.valueOf(o));
	}
	/**
	 * A null string becomes the text null through String.valueOf; the buffer grows once at most,
	 * then the chars go after the current content.
	 */
	public TextBuffer append(String str) {
		if (str == null) {
			str = String.valueOf(str);
		}
		int length = str.length();
		int newCount = count + length;
		if (newCount > value.length) {
			growBuffer(newCount);
		}
		str.getChars(0, length, value, count);
		count = newCount;
		return this;
	}

	public TextBuffer append(TextBuffer str) {
		if (str == null) {
			str = NULL_TEXT;
		}
		int length = str.length();
		int newCount = count + length;
		if (newCount > value.length) {
			growBuffer(newCount);
		}
		str.getChars(0, length, value, count);
		count = newCount;
		return this;
	}

	public TextBuffer append(char[] str) {
		int length = str.length;
		int newCount = count + length;
		if (newCount > value.length) {
			growBuffer(newCount);
		}
		System.arraycopy(str, 0, value, count, length);
		count = newCount;
		return this;
	}

	public TextBuffer append(char str[], int offset, int len) {
		int newCount = count + len;
		if (newCount > value.length) {
			growBuffer(newCount);
		}
		System.arraycopy(str, offset, value, count, len);
		count = newCount;
		return this;
	}

	public TextBuffer append(boolean b) {
		if (b) {
			int newCount = count + 4;
			if (newCount > value.length) {
				growBuffer(newCount);
			}
			value[count++] = 't';
			value[count++] = 'r';
			value[count++] = 'u';
			value[count++] = 'e';
		} else {
			int newCount = count + 5;
			if (newCount > value.length) {
				growBuffer(newCount);
			}
			value[count++] = 'f';
			value[count++] = 'a';
			value[count++] = 'l';
			value[count++] = 's';
			value[count++] = 'e';
		}
		return this;
	}

	public TextBuffer append(char ch) {
		int newCount = count + 1;
		if (newCount > value.length) {
			growBuffer(newCount);
		}
		value[count++] = ch;
		return this;
	}

	/**
	 * end past count is clamped, and the tail from end shifts left over the gap: abcdef with
	 * delete(1, 3) becomes adef.
	 */
	public TextBuffer delete(int start, int end) {
		if (start < 0) {
			throw new StringIndexOutOfBoundsException(start);
		}
		if (end > count) {
			end = count;
		}
		if (start > end) {
			throw new StringIndexOutOfBoundsException();
		}
		int len = end - start;
		if (len > 0) {
			if (shared) {
				unshare();
			}
			System.arraycopy(value, start + len, value, start, count - end);
			count -= len;
		}
		return this;
	}

	public TextBuffer deleteCharAt(int index) {
		if ((index < 0) || (index >= count)) {
			throw new StringIndexOutOfBoundsException();
		}
		if (shared) {
			unshare();
		}
		System.arraycopy(value, index + 1, value, index, count - index - 1);
		count--;
		return this;
	}

	/**
	 * newCount is count plus str's length minus the removed span: abcdef with replace(1, 3, XYZ)
	 * gives 6 + 3 - 2 = 7 chars, aXYZdef. The tail moves first, then str fills the gap. growBuffer
	 * already yields a private array, so unshare is needed only in the else branch.
	 */
	public TextBuffer replace(int start, int end, String str) {
		if (start < 0) {
			throw new StringIndexOutOfBoundsException(start);
		}
		if (end > count) {
			end = count;
		}
		if (start > end) {
			throw new StringIndexOutOfBoundsException();
		}
		int length = str.length();
		int newCount = count + length - (end - start);
		if (newCount > value.length) {
			growBuffer(newCount);
		} else if (shared) {
			unshare();
		}
		System.arraycopy(value, end, value, start + length, count - end);
		str.getChars(0, length, value, start);
		count = newCount;
		return this;
	}

	public String substring(int start) {
		return substring(start, count);
	}

	public CharSequence subSequence(int start, int end) {
		return substring(start, end);
	}

	/**
	 * The String constructor copies the range, so the result ignores later edits; subSequence also
	 * returns a String through here.
	 */
	public String substring(int start, int end) {
		if (start < 0) {
			throw new StringIndexOutOfBoundsException(start);
		}
		if (end > count) {
			throw new StringIndexOutOfBoundsException(end);
		}
		if (start > end) {
			throw new StringIndexOutOfBoundsException(end - start);
		}
		return new String(value, start, end - start);
	}

	public TextBuffer insert(int index, char str[], int offset, int len) {
		if ((index < 0) || (index > count)) {
			throw new StringIndexOutOfBoundsException();
		}
		if ((offset < 0) || (offset + len < 0) || (offset + len > str.length)) {
			throw new StringIndexOutOfBoundsException(offset);
		}
		if (len < 0) {
			throw new StringIndexOutOfBoundsException(len);
		}
		int newCount = count + len;
		if (newCount > value.length) {
			growBuffer(newCount);
		} else if (shared) {
			unshare();
		}
		System.arraycopy(value, index, value, index + len, count - index);
		System.arraycopy(str, offset, value, index, len);
		count = newCount;
		return this;
	}

	public TextBuffer insert(int index, Object o){
		return this.insert(index, String.valueOf(o));
	}
	public TextBuffer insert(int index, String str) {
		if ((index < 0) || (index > count)) {
			throw new StringIndexOutOfBoundsException();
		}
		if (str == null) {
			str = String.valueOf(str);
		}
		int length = str.length();
		int newCount = count + length;
		if (newCount > value.length) {
			growBuffer(newCount);
		} else if (shared) {
			unshare();
		}
		System.arraycopy(value, index, value, index + length, count - index);
		str.getChars(0, length, value, index);
		count = newCount;
		return this;
	}

	public TextBuffer insert(int index, char[] str) {
		if ((index < 0) || (index > count)) {
			throw new StringIndexOutOfBoundsException();
		}
		int length = str.length;
		int newCount = count + length;
		if (newCount > value.length) {
			growBuffer(newCount);
		} else if (shared) {
			unshare();
		}
		System.arraycopy(value, index, value, index + length, count - index);
		System.arraycopy(str, 0, value, index, length);
		count = newCount;
		return this;
	}

	public TextBuffer insert(int index, boolean b) {
		return insert(index, String.valueOf(b));
	}

	public TextBuffer insert(int offset, char c) {
		int newCount = count + 1;
		if (newCount > value.length) {
			growBuffer(newCount);
		} else if (shared) {
			unshare();
		}
		System.arraycopy(value, offset, value, offset + 1, count - offset);
		value[offset] = c;
		count = newCount;
		return this;
	}

	public TextBuffer insert(int index, int i) {
		return insert(index, String.valueOf(i));
	}

	public TextBuffer insert(int index, long l) {
		return insert(index, String.valueOf(l));
	}

	public TextBuffer insert(int index, float f) {
		return insert(index, String.valueOf(f));
	}

	public TextBuffer insert(int index, double d) {
		return insert(index, String.valueOf(d));
	}

	public int indexOf(String str) {
		return indexOf(str, 0);
	}

	public int indexOf(String str, int fromIndex) {
		return indexOf(value, 0, count, str.toCharArray(), 0, str.length(),
				fromIndex);
	}

	/**
	 * Scans for the target's first char, compares the rest, and on a mismatch restarts one past
	 * the candidate. An empty target returns fromIndex clamped at 0, or srcCount once fromIndex is
	 * past the end. Example: cd in abcd gives max 2, a hit at 2, a match on d, result 2.
	 */
	public int indexOf(char[] src, int srcOffset, int srcCount, char[] tgt,
			int tgtOffset, int tgtCount, int fromIndex) {
		if (fromIndex >= srcCount) {
			return (tgtCount == 0 ? srcCount : -1);
		}
		if (fromIndex < 0) {
			fromIndex = 0;
		}
		if (tgtCount == 0) {
			return fromIndex;
		}
		char first = tgt[tgtOffset];
		int i = srcOffset + fromIndex;
		int max = srcOffset + (srcCount - tgtCount);
		startSearchForFirstChar: while (true) {
			while (i <= max && src[i] != first) {
				i++;
			}
			if (i > max) {
				return -1;
			}
			int j = i + 1;
			int end = j + tgtCount - 1;
			for (int k = tgtOffset + 1; j < end;) {
				if (src[j++] != tgt[k++]) {
					i++;
					continue startSearchForFirstChar;
				}
			}
			return i - srcOffset;
		}
	}

	public int lastIndexOf(String str) {
		return lastIndexOf(str, count);
	}

	public int lastIndexOf(String str, int fromIndex) {
		return lastIndexOf(value, 0, count, str.toCharArray(), 0, str.length(),
				fromIndex);
	}

	/**
	 * fromIndex is capped at srcCount minus tgtCount; the scan then finds the target's last char
	 * and compares backward. Example: bc in abcabc caps fromIndex at 4, hits c at 5, matches b at
	 * 4 and returns 4.
	 */
	public int lastIndexOf(char[] src, int srcOffset, int srcCount, char[] tgt,
			int tgtOffset, int tgtCount, int fromIndex) {
		int rightIndex = srcCount - tgtCount;
		if (fromIndex < 0) {
			return -1;
		}
		if (fromIndex > rightIndex) {
			fromIndex = rightIndex;
		}
		if (tgtCount == 0) {
			return fromIndex;
		}
		int lastTgt = tgtOffset + tgtCount - 1;
		char last = tgt[lastTgt];
		int minIndex = srcOffset + tgtCount - 1;
		int i = minIndex + fromIndex;
		startSearchForLastChar: while (true) {
			while (i >= minIndex && src[i] != last) {
				i--;
			}
			if (i < minIndex) {
				return -1;
			}
			int j = i - 1;
			int start = j - (tgtCount - 1);
			int k = lastTgt - 1;
			while (j > start) {
				char c1 = src[j--];
				char c2 = tgt[k--];
				if (c1 != c2) {
					i--;
					continue startSearchForLastChar;
				}
			}
			return start - srcOffset + 1;
		}
	}

	/**
	 * Swaps value[j] with value[n - j] from the middle outward; an odd count keeps the centre, and
	 * an empty buffer skips the loop since (n - 1) >> 1 is -1.
	 */
	public TextBuffer reverse() {
		if(shared) {
			unshare();
		}
		int n = count - 1;
		for (int j = (n - 1) >> 1; j >= 0; j--) {
			char temp = value[j];
			value[j] = value[n - j];
			value[n - j] = temp;
		}
		return this;
	}

	public String toString() {
		return new String(getValue(), 0, length());
	}

	/**
	 * Only sets the flag; the copy happens at the next edit that checks it.
	 */
	public final void markShared() {
		shared = true;
	}

	/**
	 * The live array, possibly longer than length(); writes through it bypass count and the flag.
	 */
	public final char[] getValue() {
		return value;
	}

	/**
	 * Serialization keeps array identity within one stream, so cloning stops this buffer sharing
	 * value with another object read from it; shared is cleared because the clone is private.
	 */
	private final void readObject(
			ObjectInputStream stream) 
	throws IOException, ClassNotFoundException{
		stream.defaultReadObject();
		value = value.clone();
		shared = false;
	}
}
