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
		ti = title;
		na = name;
	}

	public CodedRecord(String title, String name, int copies) {
		ti = title;
		na = name;
		ct = copies;
	}

	public CodedRecord(String title, String name, String author, int copies) {
		ti = title;
		na = name;
		au = author;
		large = true;
		ct = copies;
	}

	public void clear() {
		du = 0;
		ra = 0;
		le = 0;
		wi = 0;
		he = 0;
		de = 0;
		ar = 0;

		finished = true;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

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
				sa = Integer.parseInt(fields[i].substring(1));
				break;
			}
			case TAG_B: {
				if (large) {
					du = NumberCodec.decodeLong(fields[i].substring(1));
				} else {
					no = fields[i].substring(1);
				}
				break;
			}
			case TAG_C: {
				if (large) {
					ra = NumberCodec.decodeDouble(fields[i].substring(1));
				} else {
					final int d = Integer.parseInt(fields[i].substring(1));
					if (d >= 19700101) {
						if (da == null) {
							da = "" + d;
						} else if (d > Integer.parseInt(da)) {
							da = "" + d;
						}
					}
				}
				break;
			}
			case TAG_D: {
				if (large) {
					le = Integer.parseInt(fields[i].substring(1));
				} else {
					cr = fields[i].substring(1);
				}
				break;
			}
			case TAG_E: {
				if (large) {
					wi = Integer.parseInt(fields[i].substring(1));
				} else {
					du = NumberCodec.decodeLong(fields[i].substring(1));
				}
				break;
			}
			case TAG_F: {
				if (large) {
					he = Integer.parseInt(fields[i].substring(1));
				} else {
					ra = NumberCodec.decodeDouble(fields[i].substring(1));
				}
				break;
			}
			case TAG_G: {
				if (large) {
					de = Integer.parseInt(fields[i].substring(1));
				} else {
					le = Integer.parseInt(fields[i].substring(1));
				}
				break;
			}
			case TAG_H: {
				if (large) {
					ar = Integer.parseInt(fields[i].substring(1));
				} else {
					wi = Integer.parseInt(fields[i].substring(1));
				}
				break;
			}
			case TAG_I: {
				he = Integer.parseInt(fields[i].substring(1));
				break;
			}
			case TAG_J: {
				de = Integer.parseInt(fields[i].substring(1));
				break;
			}
			case TAG_K: {
				ar = Integer.parseInt(fields[i].substring(1));
				break;
			}
			case TAG_L: {
				au = fields[i].substring(1);
				large = true;
				break;
			}
			}
		}

		finished = true;
	}

	public String encodeDiff(CodedRecord cr, boolean senderIsClerk) {
		boolean isEmpty = cr == null;
		boolean hasField = false;
		TextBuffer tb;
		if (large) {
			tb = new TextBuffer("");
		} else {
			tb = new TextBuffer("");
		}

		if (isEmpty) {
			if (na != null) {
				tb.append("" + na + "");
			}
			tb.append("" + ti + "");
		} else {
			if (senderIsClerk) {
				tb.append("" + ti + "");
			} else {
				if (na != null) {
					tb.append("" + na + "");
				} else {
					tb.append("" + ti + "");
				}
			}
		}
		if (large && au != null) {
			tb.append("" + au + "");
		}

		if (ct != 1) {
			tb.append(Short.valueOf((short) 11));
			tb.append("");
			tb.append(Integer.valueOf(ct));
			tb.append("");
		}

		if (cr == null) {
			cr = new CodedRecord();
		}

		tb.append("");
		if (sa != cr.sa) {
			tb.append("" + sa);
			hasField = true;
		}

		if (!large && no != null) {
			if (!no.equals(cr.no)) {
				tb.append("" + no);
				hasField = true;
			}
		}

		if (!large && da != null) {
			if (!da.equals(cr.da)) {
				tb.append("" + da);
				hasField = true;
			}
		}


		if (!large && this.cr != null) {
			if (!this.cr.equals(cr.cr)) {
				tb.append("" + this.cr);
				hasField = true;
			}
		}


		if (du != cr.du) {
			if (large) {
				tb.append("" + NumberCodec.encode((double) du));
			} else {
				tb.append("" + NumberCodec.encode((double) du));
			}
			hasField = true;
		}

		if (ra != cr.ra) {
			if (large) {
				tb.append("" + NumberCodec.encode(ra));
			} else {
				tb.append("" + NumberCodec.encode(ra));
			}
			hasField = true;
		}

		if (le != cr.le) {
			if (large) {
				tb.append("" + le);
			} else {
				tb.append("" + le);
			}
			hasField = true;
		}

		if (wi != cr.wi) {
			if (large) {
				tb.append("" + wi);
			} else {
				tb.append("" + wi);
			}
			hasField = true;
		}

		if (he != cr.he) {
			if (large) {
				tb.append("" + he);
			} else {
				tb.append("" + he);
			}
			hasField = true;
		}

		if (de != cr.de) {
			if (large) {
				tb.append("" + de);
			} else {
				tb.append("" + de);
			}
			hasField = true;
		}

		if (ar != cr.ar) {
			if (large) {
				tb.append("" + ar);
			} else {
				tb.append("" + ar);
			}
			hasField = true;
		}

		if (hasField) {
			return tb.toString();
		}
		return null;
	}

	public String encode() {
		TextBuffer tb = new TextBuffer();

		tb.append("" + sa);

		if (no != null) {
			tb.append("" + no);
		}

		if (da != null) {
			tb.append("" + da);
		}

		if (cr != null) {
			tb.append("" + cr);
		}

		if (du != -1) {
			tb.append("" + NumberCodec.encode((double) du));
		}

		if (ra != -1) {
			tb.append("" + NumberCodec.encode(ra));
		}

		if (le != -1) {
			tb.append("" + le);
		}

		if (wi != -1) {
			tb.append("" + wi);
		}

		if (he != -1) {
			tb.append("" + he);
		}

		if (de != -1) {
			tb.append("" + de);
		}

		if (ar != -1) {
			tb.append("" + ar);
		}

		return tb.toString();
	}

	public double averageRating() {
		return ra / ct;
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

	public String ti = null;
	public String na = null;

	public int ct = 1;
	public int sa = -1;

	// Small.
	public String no = null;
	public String da = null;
	public String cr = null;

	public long du = -1;
	public double ra = -1;
	public int le = -1;
	public int wi = -1;
	public int he = -1;
	public int de = -1;
	public int ar = -1;

	// Large.
	public String au = null;

	// States.
	public boolean finished = false;

	public boolean large = false;
}
