/*
 * Holds plain text and integer fields set through overlapping constructors; the four wider ones
 * first delegate to the five-argument constructor for kind, title, subtitle, venue and year, then
 * fill their own extra fields.
 */
package unnamed;

public class ItemRecord {
	public int kind = 0;
	public String title = null;
	public String subtitle = null;
	public String venue = null;
	public String series = null;
	public String edition = null;
	public String note = null;
	public String extra = null;
	public String reference = null;
	public int year = 0;
	public int volume = 0;
	/**
	 * startPage, endPage and number default to -1 while year and volume default to 0, so a
	 * constructor that skips a field leaves that default.
	 */
	public int startPage = -1;
	public int endPage = -1;
	public int number = -1;

	public ItemRecord(int kind, String title, String subtitle, String venue, 
			int year, String edition, int startPage) {
		this(kind, title, subtitle, venue, year);
		this.startPage = startPage;
		this.edition = edition;
	}

	public ItemRecord(int kind, String title, String subtitle, String venue, 
			int year) {
		this.kind = kind;
		this.title = title;
		this.subtitle = subtitle;
		this.venue = venue;
		this.year = year;
	}

	public ItemRecord(int kind, String title, String subtitle, String venue, 
			int year, int volume, String series, 
			int startPage, int endPage) {
		this(kind, title, subtitle, venue, year);
		this.volume = volume;
		this.series = series;
		this.startPage = startPage;
		this.endPage = endPage;
	}

	public ItemRecord(int kind, String title, String subtitle, String venue, 
			int year, String series, String reference, int number) {
		this(kind, title, subtitle, venue, year);
		this.series = series;
		this.reference = reference;
		this.number = number;
	}

	/**
	 * Takes extra before note, the reverse of their declaration order.
	 */
	public ItemRecord(int kind, String title, String subtitle, String venue, 
			int year, String extra, String note) {
		this(kind, title, subtitle, venue, year);
		this.note = note;
		this.extra = extra;
	}
}
