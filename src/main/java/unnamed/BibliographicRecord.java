/*
 * Holds one bibliographic record as public fields and moves it between three text forms.
 * parseRecord reads a stream of numbered fields delimited by control characters and converts some
 * values on the way in. parseFields reads entries whose first character is a letter key. serialize
 * writes a header followed by letter-keyed entries separated by \031. Unset strings are null and
 * unset number and pageCount are -1, and serialize leaves those out while it always writes count;
 * the static dateFormat is shared by every instance.
 */
package unnamed;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BibliographicRecord implements Serializable {
	
    /**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 751362480002L;

	/**
	 * Set only by the constructor and written into the serialize header; neither parser changes
	 * it.
	 */
	public String identifier = null;
    /**
     * count, set by key N in parseFields, is the one field serialize always writes, even at its
     * default of 0.
     */
    public int count = 0;
    
    public String title = null;
    public String date = null;
    /**
     * -1 marks number as unset, and serialize skips key C while it holds -1, so a parsed value of
     * -1 is also dropped on output.
     */
    public int number = -1;
    public String language = null;
    public String author = null;
    public String editor = null;
    public String notes = null;
    public String publisher = null;
    public String series = null;
    public String subject = null;
    public String keywords = null;
    public String summary = null;
    /**
     * Same -1 sentinel as number: serialize omits key M while pageCount is -1.
     */
    public int pageCount = -1;
    
    public boolean complete = false;
    
    // Data format
    public static final char KEY_A = 'A';
    public static final char KEY_B = 'B';
    public static final char KEY_C = 'C';
    public static final char KEY_D = 'D';
    public static final char KEY_E = 'E';
    public static final char KEY_F = 'F';
    public static final char KEY_G = 'G';
    public static final char KEY_H = 'H';
    public static final char KEY_I = 'I';
    public static final char KEY_J = 'J';
    public static final char KEY_K = 'K';
    public static final char KEY_L = 'L';
    public static final char KEY_M = 'M';
    public static final char KEY_N = 'N';
    
    public BibliographicRecord(String id) {
        this.identifier = id;
    }

    /**
     * Parses a record made of numbered key/value fields
     */
    public void parseRecord(String xText) {
        String []xRecords = null;
        String []xFields = null;
        // One KeyValuePair serves every field, so getKey and getValue are read right after each
        // parse call and before the next field is parsed.
        KeyValuePair xKeyVal = new KeyValuePair("\002");
        
        // Local compile-time constants, which lets the switch below use them as case labels; any
        // field number not listed here is read and then ignored.
        final int mFieldDate = 155;
        
        final int mFieldID = 157;
        
        final int mFieldOwner = 156;
        
        final int mFieldLayout = 154;
        
        final int mFieldNotes = 160;
        
        final int mFieldLanguage = 158;
        
        try {
            // \036 separates records and \034 separates fields within a record; all records write
            // into the same fields, so a later record's value for a number replaces an earlier
            // one.
            xRecords = xText.split("\036");
            
            for (int i = 0; i < xRecords.length; ++i) {
                xFields = xRecords[i].split("\034");
                
                for (int j = 0; j < xFields.length; ++j) {
                    xKeyVal.parse(xFields[j]);
                    int iKey = 0;
                    String sType = xKeyVal.getKey();
                    
                    if (sType != null) {
                        // A key that is not a decimal integer throws NumberFormatException, which
                        // the outer catch absorbs; that stops the whole parse, keeps fields
                        // already set and leaves later records unread.
                        iKey = Integer.parseInt(sType);
                    } else {
                        // A field that yields no key is skipped.
                        continue;
                    }
                        
                    String sVal = xKeyVal.getValue();
                        
                    switch (iKey) {
                        case mFieldDate: {
                            // The value is epoch milliseconds, formatted through the shared
                            // dateFormat into 12 digits (year, month, day, hour, minute) in the
                            // default time zone; parseFields and serialize then handle this text
                            // unchanged under key B.
                            this.date = dateFormat.format(new Date(Long.parseLong(sVal)));
                            break;
                        }
                        
                        case mFieldLayout: {
                            this.number = Integer.parseInt(sVal);
                            break;
                        }
                        
                        case mFieldOwner: {
                            this.author = UnicodeEscapes.escape(UnicodeEscapes.unescape(sVal));
                            break;
                        }
                        
                        case mFieldID: {
                            // Key 157 goes through the same unescape-then-escape normalization,
                            // into editor.
                            this.editor = UnicodeEscapes.escape(UnicodeEscapes.unescape(sVal));
                            break;
                        }
                        
                        case mFieldLanguage: {
                            this.language = sVal;
                            // Only "EN", in any letter case, maps to ServerConfig.defaultLanguage;
                            // every other value, including an empty one, maps to
                            // secondaryLanguage, so the raw code is not kept.
                            if (this.language.equalsIgnoreCase("EN")) {
                                this.language = ServerConfig.defaultLanguage;
                            } else {
                                this.language = ServerConfig.secondaryLanguage;
                            }
                            break;
                        }
                        
                        case mFieldNotes: {
                            this.notes = sVal;
                            break;
                        }
                    }
                }
                
                xFields = null;
            }
        
        } catch (Exception e) {
        
        }
    
        xRecords = null;
        xFields = null;
        xKeyVal = null;
        return;
    }
    
    /**
     * Each entry is a one-character key followed by its value; null entries and entries of length
     * one or less are skipped, unknown keys are ignored and a repeated key overwrites the earlier
     * value. Unlike parseRecord, a non-numeric value for C, M or N throws NumberFormatException to
     * the caller, with the fields before it already set.
     */
    public void parseFields(String[] xFields) throws Exception {
        if (xFields == null)
            return;
        
        for (int i = 0; i < xFields.length; ++i) {
            if ((xFields[i] == null) || (xFields[i].length() <= 1)) {
                continue;
            }
            
            switch (xFields[i].charAt(0)) {
                case KEY_A:
                    this.title = xFields[i].substring(1);
                    break;
                case KEY_B:
                    this.date = xFields[i].substring(1);
                    break;
                case KEY_C:
                    this.number = Integer.parseInt(xFields[i].substring(1));
                    break;
                case KEY_D:
                    this.language = xFields[i].substring(1);
                    break;
                case KEY_E:
                    this.author = xFields[i].substring(1);
                    break;
                case KEY_F:
                    this.editor = xFields[i].substring(1);
                    break;
                case KEY_G:
                    this.notes = xFields[i].substring(1);
                    break;
                case KEY_H:
                    this.publisher = xFields[i].substring(1);
                    break;
                case KEY_I:
                    this.series = xFields[i].substring(1);
                    break;
                case KEY_J:
                    this.subject = xFields[i].substring(1);
                    break;
                case KEY_K:
                    this.keywords = xFields[i].substring(1);
                    break;
                case KEY_L:
                    this.summary = xFields[i].substring(1);
                    break;
                case KEY_M:
                    this.pageCount = Integer.parseInt(xFields[i].substring(1));
                    break;
                case KEY_N:
                    this.count = Integer.parseInt(xFields[i].substring(1));
                    break;
            }
        }
    }

    
    /**
     * A header of four short codes with \002 and \034 separators surrounds identifier. Each field
     * after it starts with \031 and its letter key, the key-plus-value shape parseFields reads.
     * Author, editor, publisher, series, subject, keywords and summary are trimmed, while title,
     * date, language and notes are written as stored.
     */
    public String serialize() {
        TextBuffer xBuffer = new TextBuffer();
        
        xBuffer.append((short)0x02);
        xBuffer.append("\002");
        
        xBuffer.append((short)0x0B);
        xBuffer.append("\034");
        
        xBuffer.append((short)0x05);
        xBuffer.append("\002");
        xBuffer.append(this.identifier);
        
        xBuffer.append("\034");
        xBuffer.append((short)0x03);
        xBuffer.append("\002");
        
        if (this.title != null) {
            xBuffer.append("\031");
            xBuffer.append(KEY_A);
            xBuffer.append(this.title);
        }
            
        if (this.date != null) {
            xBuffer.append("\031");
            xBuffer.append(KEY_B);
            xBuffer.append(this.date);
        }
        
        if (this.number != -1) {
            xBuffer.append("\031");
            xBuffer.append(KEY_C);
            xBuffer.append(this.number);
        }
        
        if (this.language != null) {
            xBuffer.append("\031");
            xBuffer.append(KEY_D);
            xBuffer.append(this.language);
        }
        
        if (this.author != null) {
            xBuffer.append("\031");
            xBuffer.append(KEY_E);
            xBuffer.append(this.author.trim());
        }
        
        if (this.editor != null) {
            xBuffer.append("\031");
            xBuffer.append(KEY_F);
            xBuffer.append(this.editor.trim());
        }
        
        if (this.notes != null) {
            xBuffer.append("\031");
            xBuffer.append(KEY_G);
            xBuffer.append(this.notes);
        }
        
        if (this.publisher != null) {
            xBuffer.append("\031");
            xBuffer.append(KEY_H);
            xBuffer.append(this.publisher.trim());
        }
        
        if (this.series != null) {
            xBuffer.append("\031");
            xBuffer.append(KEY_I);
            xBuffer.append(this.series.trim());
        }
        
        if (this.subject != null) {
            xBuffer.append("\031");
            xBuffer.append(KEY_J);
            xBuffer.append(this.subject.trim());
        }
        
        if (this.keywords != null) {
            xBuffer.append("\031");
            xBuffer.append(KEY_K);
            xBuffer.append(this.keywords.trim());
        }
        
        if (this.summary != null) {
            xBuffer.append("\031");
            xBuffer.append(KEY_L);
            xBuffer.append(this.summary.trim());
        }
        
        if (this.pageCount != -1) {
            xBuffer.append("\031");
            xBuffer.append(KEY_M);
            xBuffer.append(this.pageCount);
        }
        
        // count goes last and unconditionally, so every output ends with \031N and a number.
        xBuffer.append("\031");
        xBuffer.append(KEY_N);
        xBuffer.append(this.count);
        
        return xBuffer.toString();
    }
    
    /**
     * Static and shared by all instances, so changing its pattern changes the date text of every
     * record parsed afterwards.
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");
}
