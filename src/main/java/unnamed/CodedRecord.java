/*
 * Holds one record of numeric and text fields that is filled from tagged strings and written back
 * out, either in full by encode or as a delta against another record by encodeChanges. parseFields
 * routes each input string by its first character. The large flag decides which field a tag fills,
 * so tags B through H land in different fields once it is set. Numeric fields start at -1, which
 * encode treats as unset, while clear sets them to 0.
 */
package unnamed;

import java.io.Serializable;

public class CodedRecord implements Serializable, Cloneable {
	private final static long serialVersionUID = 751362480005L;

	public CodedRecord() {

	}

	public CodedRecord(int copies) {
		ct = copies;
	}

	public CodedRecord(String title, String name) {
		this.title = title;
		this.name = name;
	}

	public CodedRecord(String title, String name, int copies) {
		this.title = title;
		this.name = name;
		ct = copies;
	}

	/**
	 * The only constructor that sets large, so records built here use the large tag mapping and
	 * write author in encodeChanges.
	 */
	public CodedRecord(String title, String name, String author, int copies) {
		this.title = title;
		this.name = name;
		this.author = author;
		large = true;
		ct = copies;
	}

	/**
	 * Sets the numeric fields to 0 rather than their -1 defaults, so encode then writes each of
	 * them as 0; sequence, ct and the strings are untouched.
	 */
	public void clear() {
		duration = 0;
		rating = 0;
		length = 0;
		width = 0;
		height = 0;
		depth = 0;
		area = 0;

		finished = true;
	}

	/**
	 * Object.clone copies field by field, and every field is a primitive or a String, so no deeper
	 * copy is made.
	 */
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	/**
	 * Null fields and fields shorter than two characters are skipped. The first character picks
	 * the target and the rest is parsed. A tag L turns large on only for the fields after it: B5
	 * then Lx stores 5 in notes, while Lx then B5 parses 5 into duration. A bad number throws from
	 * parseInt, leaving earlier fields set and finished unchanged; a null array returns before
	 * finished is set.
	 */
	public void parseFields(String[] fields) throws Exception {
		if (fields == null) {
			return;
		}

		int k = 0;
		for (int i = 0; i < fields.length; i++) {
			if (fields[i] == null || fields[i].length() <= 1) {
				continue;
			}
			switch (fields[i].charAt(k)) {
			case TAG_A: {
				sequence = Integer.parseInt(fields[i].substring(1));
				break;
			}
			case TAG_B: {
				if (large) {
					duration = NumberCodec.parseLong(fields[i].substring(1));
				} else {
					notes = fields[i].substring(1);
				}
				break;
			}
			case TAG_C: {
				if (large) {
					rating = NumberCodec.parseDouble(fields[i].substring(1));
				} else {
					final int d = Integer.parseInt(fields[i].substring(1));
					// Only values of at least 19700101 count, and the largest is kept: C20000000
					// followed by C19999999 leaves date at 20000000.
					if (d >= 19700101) {
						if (date == null) {
							date = "" + d;
						} else if (d > Integer.parseInt(date)) {
							date = "" + d;
						}
					}
				}
				break;
			}
			case TAG_D: {
				if (large) {
					length = Integer.parseInt(fields[i].substring(1));
				} else {
					credit = fields[i].substring(1);
				}
				break;
			}
			case TAG_E: {
				if (large) {
					width = Integer.parseInt(fields[i].substring(1));
				} else {
					duration = NumberCodec.parseLong(fields[i].substring(1));
				}
				break;
			}
			case TAG_F: {
				if (large) {
					height = Integer.parseInt(fields[i].substring(1));
				} else {
					rating = NumberCodec.parseDouble(fields[i].substring(1));
				}
				break;
			}
			case TAG_G: {
				if (large) {
					depth = Integer.parseInt(fields[i].substring(1));
				} else {
					length = Integer.parseInt(fields[i].substring(1));
				}
				break;
			}
			case TAG_H: {
				if (large) {
					area = Integer.parseInt(fields[i].substring(1));
				} else {
					width = Integer.parseInt(fields[i].substring(1));
				}
				break;
			}
			// I, J and K fill height, depth and area in both modes; in large mode F, G and H fill
			// the same fields, so whichever comes later in the array wins.
			case TAG_I: {
				height = Integer.parseInt(fields[i].substring(1));
				break;
			}
			case TAG_J: {
				depth = Integer.parseInt(fields[i].substring(1));
				break;
			}
			case TAG_K: {
				area = Integer.parseInt(fields[i].substring(1));
				break;
			}
			case TAG_L: {
				author = fields[i].substring(1);
				large = true;
				break;
			}
			}
		}

		finished = true;
	}

	/**
	 * Builds a delta of this record against cr, using a fresh default record when cr is null. The
	 * header is name then title when cr is null, title when senderIsClerk, and otherwise name
	 * falling back to title. Returns null when no field differs, even though a header was built.
	 * Example: length 10 against -1 is written and sets hasField, while rating 4.5 against 4.5 is
	 * skipped.
	 */
	public String encodeChanges(CodedRecord cr, boolean senderIsClerk) {
		boolean isEmpty = cr == null;
		boolean hasField = false;
		TextBuffer tb;
		if (large) {
			tb = new TextBuffer("");
		} else {
			tb = new TextBuffer("");
		}

		if (isEmpty) {
			if (name != null) {
				tb.append("" + name + "");
			}
			tb.append("" + title + "");
		} else {
			if (senderIsClerk) {
				tb.append("" + title + "");
			} else {
				if (name != null) {
					tb.append("" + name + "");
				} else {
					tb.append("" + title + "");
				}
			}
		}
		if (large && author != null) {
			tb.append("" + author + "");
		}

		if (ct != 1) {
			tb.append(Short.valueOf((short) 11));
			tb.append("");
			tb.append(Integer.valueOf(ct));
			tb.append("");
		}

		// Against a default record, any field not at its -1 or null default counts as changed.
		if (cr == null) {
			cr = new CodedRecord();
		}

		tb.append("");
		if (sequence != cr.sequence) {
			tb.append("" + sequence);
			hasField = true;
		}

		// A null here is simply left out, even when cr holds a value.
		if (!large && notes != null) {
			if (!notes.equals(cr.notes)) {
				tb.append("" + notes);
				hasField = true;
			}
		}

		if (!large && date != null) {
			if (!date.equals(cr.date)) {
				tb.append("" + date);
				hasField = true;
			}
		}


		if (!large && this.credit != null) {
			if (!this.credit.equals(cr.credit)) {
				tb.append("" + this.credit);
				hasField = true;
			}
		}


		if (duration != cr.duration) {
			if (large) {
				tb.append("" + NumberCodec.format((double) duration));
			} else {
				tb.append("" + NumberCodec.format((double) duration));
			}
			hasField = true;
		}

		if (rating != cr.rating) {
			if (large) {
				tb.append("" + NumberCodec.format(rating));
			} else {
				tb.append("" + NumberCodec.format(rating));
			}
			hasField = true;
		}

		if (length != cr.length) {
			if (large) {
				tb.append("" + length);
			} else {
				tb.append("" + length);
			}
			hasField = true;
		}

		if (width != cr.width) {
			if (large) {
				tb.append("" + width);
			} else {
				tb.append("" + width);
			}
			hasField = true;
		}

		if (height != cr.height) {
			if (large) {
				tb.append("" + height);
			} else {
				tb.append("" + height);
			}
			hasField = true;
		}

		if (depth != cr.depth) {
			if (large) {
				tb.append("" + depth);
			} else {
				tb.append("" + depth);
			}
			hasField = true;
		}

		if (area != cr.area) {
			if (large) {
				tb.append("" + area);
			} else {
				tb.append("" + area);
			}
			hasField = true;
		}

		if (hasField) {
			return tb.toString();
		}
		return null;
	}

	/**
	 * Writes sequence always, then each non-null string and each number other than -1, so a real
	 * value of -1 is dropped as unset; title, name, author and ct are not written.
	 */
	public String encode() {
		TextBuffer tb = new TextBuffer();

		tb.append("" + sequence);

		if (notes != null) {
			tb.append("" + notes);
		}

		if (date != null) {
			tb.append("" + date);
		}

		if (credit != null) {
			tb.append("" + credit);
		}

		if (duration != -1) {
			tb.append("" + NumberCodec.format((double) duration));
		}

		if (rating != -1) {
			tb.append("" + NumberCodec.format(rating));
		}

		if (length != -1) {
			tb.append("" + length);
		}

		if (width != -1) {
			tb.append("" + width);
		}

		if (height != -1) {
			tb.append("" + height);
		}

		if (depth != -1) {
			tb.append("" + depth);
		}

		if (area != -1) {
			tb.append("" + area);
		}

		return tb.toString();
	}

	/**
	 * The int ct is widened, so this divides in floating point: 9.0 over 3 gives 3.0, and ct 0
	 * gives an infinity or NaN instead of throwing.
	 */
	public double averageRating() {
		return rating / ct;
	}

	public final static char TAG_A = 'A';
	public final static char TAG_B = 'B';
	public final static char TAG_C = 'C';
	public final static char TAG_D = 'D';
	public final static char TAG_E = 'E';
	public final static char TAG_F = 'F';
	public final static char TAG_G = 'G';
	public final static char TAG_H = 'H';
	public final static char TAG_I = 'I';
	public final static char TAG_J = 'J';
	public final static char TAG_K = 'K';
	public final static char TAG_L = 'L';

	// Tags as read when large parsing is on
	public final static char TAG_B_ALT = 'B';
	public final static char TAG_C_ALT = 'C';
	public final static char TAG_D_ALT = 'D';
	public final static char TAG_E_ALT = 'E';
	public final static char TAG_F_ALT = 'F';
	public final static char TAG_G_ALT = 'G';
	public final static char TAG_H_ALT = 'H';

	public String title = null;
	public String name = null;

	public int ct = 1;
	public int sequence = -1;

	// Small.
	public String notes = null;
	public String date = null;
	public String credit = null;

	public long duration = -1;
	public double rating = -1;
	public int length = -1;
	public int width = -1;
	public int height = -1;
	public int depth = -1;
	public int area = -1;

	// Large.
	public String author = null;

	// States.
	public boolean finished = false;

	/**
	 * Selects the tag mapping in parseFields, skips notes, date and credit in encodeChanges and
	 * writes author there.
	 */
	public boolean large = false;
}
