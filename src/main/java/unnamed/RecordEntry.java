/*
 * Holds one entry as public fields keyed by single upper- and lowercase letters, and converts it
 * to and from text. parseFields reads entries whose first character picks the field. serialize
 * writes code first, then \031-separated key-plus-value entries, leaving out nulls and defaults
 * for most fields. The key constants and field declarations follow the methods, with trailing
 * comments naming each field's key; fields without a key are touched by neither method.
 */
package unnamed;

import java.io.Serializable;

public class RecordEntry implements Serializable, Cloneable {
    /**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 751362480102L;
	
	public RecordEntry() {
    }
    
    /**
     * Null entries and entries of one character or less are skipped, unknown keys such as S are
     * ignored and a later duplicate key wins. A non-numeric b, g, h or Q value throws
     * NumberFormatException to the caller, with earlier fields already set.
     */
    public void parseFields(String xFields[]) throws Exception {
        if (xFields == null)
            return;
            
        for (int i = 0; i < xFields.length; ++i) {
            if ((xFields[i] == null) || (xFields[i].length() <= 1)) {
                continue;
            }
            
            switch (xFields[i].charAt(0)) {
                case KEY_A:
                    // code is uppercased here and again in serialize, so a code read here is held
                    // in upper case and the output is upper case either way.
                    this.code = xFields[i].substring(1).toUpperCase();
                    break;
                case KEY_B:
                    this.brand = xFields[i].substring(1);
                    break;
                case KEY_C:
                    this.model = xFields[i].substring(1);
                    break;
                case KEY_a:
                    this.label = xFields[i].substring(1);
                    break;
                case KEY_b:
                    this.width = Long.parseLong(xFields[i].substring(1));
                    break;
                case KEY_c:
                    this.note = xFields[i].substring(1);
                    break;
                case KEY_D:
                    this.title = xFields[i].substring(1);
                    break;
                case KEY_d:
                    this.offset = xFields[i].substring(1);
                    break;
                case KEY_e:
                    this.path = xFields[i].substring(1);
                    break;
                case KEY_E:
                    this.owner = xFields[i].substring(1);
                    break;
                case KEY_F:
                    this.flag = xFields[i].substring(1);
                    break;
                case KEY_G:
                    this.genre = xFields[i].substring(1);
                    break;
                case KEY_g:
                    this.grade = Integer.parseInt(xFields[i].substring(1));
                    break;
                case KEY_H:
                    this.host = xFields[i].substring(1);
                    break;
                case KEY_h:
                    this.hits = Integer.parseInt(xFields[i].substring(1));
                    break;
                case KEY_I:
                    this.region = xFields[i].substring(1);
                	break;
                case KEY_J:
                    this.altName = xFields[i].substring(1);
                    break;
                case KEY_j:
                    this.shortName = xFields[i].substring(1);
                    break;
                case KEY_K:
                    this.kind = xFields[i].substring(1);
                    break;
                case KEY_N:
                    this.nameShort = xFields[i].substring(1);
                    break;
                case KEY_O:
                    this.ownerName = xFields[i].substring(1);
                    break;
                case KEY_o:
                    this.orderNo = xFields[i].substring(1);
                    break;
                case KEY_P:
                    this.prefix = xFields[i].substring(1);
                    break;
                case KEY_Q:
                    this.quantity = Integer.parseInt(xFields[i].substring(1));
                    break;
                case KEY_R:
                    // Only the first character of the value is kept: "Rxy" gives 'x'. The length
                    // check above guarantees the value is never empty here.
                    this.variant = xFields[i].substring(1).charAt(0);
                    break;
                case KEY_T:
                    this.type = xFields[i].substring(1);
                    break;
                case KEY_U:
                    this.tag = xFields[i].substring(1);
                    break;
                case KEY_f:
                    this.year = xFields[i].substring(1);
                    break;
            }
        }
    }
    
    /**
     * code and title are dereferenced unconditionally, so both must be non-null before calling or
     * a NullPointerException follows; grade, flag and hits are also always written.
     */
    public String serialize() {
        TextBuffer xBuffer = new TextBuffer("77\002");
        
        // Identifier
        xBuffer.append((char)KEY_A + code.toUpperCase());
        
        // Mandatory fields
        xBuffer.append("\031" + (char)KEY_D + title.trim());
        
        // Grade
        xBuffer.append("\031" + (char)KEY_g + grade);
        
        if (kind != null)
            xBuffer.append("\031" + (char)KEY_K + kind.trim());
            
        if (brand != null)
            xBuffer.append("\031" + (char)KEY_B + brand.trim());
        
        if (genre != null)
            xBuffer.append("\031" + (char)KEY_G + genre.trim());
            
        if (altName != null)
            xBuffer.append("\031" + (char)KEY_J + altName.trim());
            
        if (shortName != null)
            xBuffer.append("\031" + (char)KEY_j + shortName.trim());
            
        if (owner != null)
            xBuffer.append("\031" + (char)KEY_E + owner.trim());
            
        if (nameShort != null)
            xBuffer.append("\031" + (char)KEY_N + nameShort.trim());
            
        if (ownerName != null)
            xBuffer.append("\031" + (char)KEY_O + ownerName.trim());
            
        if (prefix != null)
            xBuffer.append("\031" + (char)KEY_P + prefix);
            
        // A zero quantity and a blank variant are the defaults and are left out, so a parsed
        // quantity of 0 or variant of space also vanishes on output.
        if (quantity != 0)
            xBuffer.append("\031" + (char)KEY_Q + quantity);
            
        if (variant != ' ')
            xBuffer.append("\031" + (char)KEY_R + variant);
        
        // Flag information
        xBuffer.append("\031" + (char)KEY_F + flag);
        
        // Object type
        if (type != null)
            xBuffer.append("\031" + (char)KEY_T + type.trim());
            
        // Tags
        if (tag != null)
            xBuffer.append("\031" + (char)KEY_U + tag.trim());
            
        // Label
        if (label != null)
            xBuffer.append("\031" + (char)KEY_a + label.trim());
            
        if (year != null)
            xBuffer.append("\031" + (char)KEY_f + year.trim());
            
        // Width, only written when not the default of 32
        if (width != 32)
            xBuffer.append("\031" + (char)KEY_b + width);
            
        // Note
        if (note != null)
            xBuffer.append("\031" + (char)KEY_c + note.trim());
            
        // offset, like prefix and orderNo, is written without trim, so surrounding spaces survive
        // a round trip, whereas the other string fields lose them.
        if (offset != null)
            xBuffer.append("\031" + (char)KEY_d + offset);
            
        if (path != null)
            xBuffer.append("\031" + (char)KEY_e + path.trim());
            
        // hits is always written, even at 0.
        xBuffer.append("\031" + (char)KEY_h + hits);
            
        // Order number
        if (orderNo != null)
            xBuffer.append("\031" + (char)KEY_o + orderNo);
            
        return xBuffer.toString();
    }
    
    /**
     * Made public so callers can copy an entry; every field is a String or a primitive, so the
     * shallow copy from Object.clone shares no mutable state with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();   
    }
    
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
    public static final char KEY_N = 'N';
    public static final char KEY_O = 'O';
    public static final char KEY_P = 'P';
    public static final char KEY_Q = 'Q';
    public static final char KEY_R = 'R';
    public static final char KEY_S = 'S';
    public static final char KEY_T = 'T';
    public static final char KEY_U = 'U';
    
    public static final char KEY_a = 'a';
    public static final char KEY_b = 'b';
    public static final char KEY_c = 'c';
    public static final char KEY_d = 'd';
    public static final char KEY_e = 'e';
    public static final char KEY_f = 'f';
    public static final char KEY_g = 'g';
    public static final char KEY_h = 'h';
    public static final char KEY_j = 'j';
    public static final char KEY_o = 'o';
    
    // Identifier  
    public String code = null;          // A
    
    // Mandatory field
    public String title = null;         // D
    
    public String brand = null;         // B
    public String model = null;         // C
    public String owner = null;         // E
    public String flag = null;          // F
        
    public String genre = null;         // G
    public String host = null;          // H
    
    public String region = null;        // I
    
    public String altName = null;       // J
    public String kind = null;          // K
    
    public String label = null;         // a
    /**
     * This default must match the value serialize skips; changing one without the other makes
     * entries read back with a different width.
     */
    public long width = 32;            // b
    public String note = null;          // c
    public String offset = null;
    public String path = null;
    
    public String quality = null;
    public int rank = 0;
    public String subtitle = null;
    public String tag = null;
    public char delimiter = ' ';
    public char variant = ' ';          // R
    public String type = null;
    
    public String extra = null;
    public String year = null;          // f
    public int grade = 0;               // g (mandatory)
    
    public String shortName = null;     // j
    public String nameShort = null;     // N
    
    public String ownerName = null;     // O
    public String comment = null;
    
    public String prefix = null;        // P
    public int quantity = 0;            // Q    
    public int hits = 0;                // h
    
    public String orderNo = null;       // o
}
