package unnamed;

public class UnicodeEscapes {

    /**
     * Unescapes {@code \\uXXXX} sequences, one escape per character
     */
    public static String unescape(String s) {
        int i = 0;
        int j = 0;
        char[] ac = new char[s.length()];
        char c;
        for (int k = 0, l = s.length(); i < l;) {
            c = charOrEof(s, i++);
            if (c == '\\') {
                c = charOrEof(s, i++);
                if (c == 'u') {
                    if (l - i >= 4 && isHex4(s, i)) {
                        ac[j++] = parseHex4(s.substring(i, i + 4));
                        i += 4;
                    } else if (l - i >= 4) {
                        ac[j++] = '\\';
                        ac[j++] = 'u';
                    } else {
                        ac[j++] = '\\';
                        ac[j++] = 'u';
                        while (i < l) {
                            ac[j++] = s.charAt(i++);
                        }
                        i = l;
                    }
                } else {
                    if (c == -1) {
                        return new String(ac, 0, j);
                    }
                    ac[j++] = '\\';
                    i--;
                }
            } else {
                ac[j++] = c;
            }
        }
        return new String(ac, 0, j);
    }
    
    
    /** Returns EOF char (0xffff) if out of range */
    private static char charOrEof(String s, int index) {
        if (index < s.length()) {
            return s.charAt(index);
        } else {
            return 0xFFFF;
        }
    }


    /** Returns true if the 4 characters of {@code s} starting at {@code index} are hexadecimal digits. */
    private static boolean isHex4(String s, int index) {
        for (int n = index; n < index + 4; n++) {
            if ("0123456789abcdefABCDEF".indexOf(s.charAt(n)) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Parses the first 4 characters of {@code s} as a hexadecimal string. */
    private static char parseHex4(String s) {
        int i = 0;
        for (int j = 0; j < 4; j++) {
            char c = s.charAt(j);
            switch(c) {
                case '0': case '1': case '2': case '3': case '4': case '5': case '6': 
                case '7': case '8': case '9':
                    i = (i << 4) + c - '0';
                    break;
                case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
                    i = (i << 4) + 10 + c - 'A';
                    break;
                case 'a': case 'b': case 'c': case 'd': case 'e': case 'f':
                    i = (i << 4) + 10 + c - 'a';
                    break;
                default:
                    return (char)i;
            }
        }
        return (char)i;
    }
    
    /**
     * Escapes every character in Unicode form <i>(<tt>\\u0000</tt>)</i> 
     */
    public static String escape(String s) {
        String sEscaped = "";
        if (s == null) {
            return "";
        }
        char[] t = s.toCharArray();
        for (int i = 0; i < t.length; ++i) {
            sEscaped = sEscaped + "\\u" + toUnicodeHex(t[i]);
        }
        return sEscaped;
    }

	
	public static String toUnicodeHex(char c) {
      return toHexPair((byte)(c >>> 8)) +
             toHexPair((byte)(c & 0xff));
	}

    public static String toHexPair(byte b) {
        char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] xChars = new char[2];
        xChars[0] = hexDigits[(b >> 4) & 0xf];
        xChars[1] = hexDigits[b & 0xf];
        return new String(xChars);
    }    
    
    
    
    /**
     * Escapes in grouped Unicode form: the high byte is written only when it changes
     */
    public static String escapeGrouped(String s) {
        StringBuffer sb = null;
        try {
            String sCurrent = "";
            sb = new StringBuffer("");
            char[] t = s.toCharArray();
            String sHex = null;
            String sPre = null;
            
            for (int i = 0; i < t.length; ++i) {
                sHex = toUnicodeHex(t[i]);
                sPre = sHex.substring(0, 2);
                if (sPre.equals(sCurrent)) {
                    sb.append(sHex.substring(2));
                } else {
                    sb.append("\\u");
                    sb.append(sHex);
                    sCurrent = sPre;
                    sPre = null;
                }
            }
            
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    
    /**
     * Unescapes both thorough and grouped escapes
     */
    public static String unescapeMixed(String s) {
        int i = 0;
        int j = 0;
        char[] ac = new char[s.length()];
        char c;
        String sPre = "";
        for (int k = 0, l = s.length(); i < l;) {
            c = charOrEof(s, i++);
            if (c == '\\') {
                c = charOrEof(s, i++);
                if (c == 'u') {
                    if (l - i >= 4) {
                        ac[j++] = parseHex4(s.substring(i, i + 4));
                        sPre = s.substring(i, i + 2);
                        i += 4;
                    } else {
                        ac[j++] = '\\';
                        ac[j++] = 'u';
                        while (i < l) {
                            ac[j++] = s.charAt(i++);
                        }
                        i = l;
                    }
                } else {
                    if (c == -1) {
                        return new String(ac, 0, j);
                    }
                    ac[j++] = '\\';
                    i--;
                }
            } else {
                // Grouped Unicode form?
                if (l - (i - 1) >= 2) {
                    String sTotal = sPre + s.substring(i - 1, i + 1);
                    c = parseHex4(sTotal);
                    ac[j++] = c;
                    i++;
                    continue;
                } else {
                    if (charOrEof(s, i++) == -1) {
                        return new String(ac, 0, j);
                    }
                }
            }
        }
        return new String(ac, 0, j);
    }

}
