/*
 * Holds a message as twenty letter-named fields, A to T, each with an unset marker of -1, null or
 * a space. parseTags fills the fields from tokens whose first character picks the field and whose
 * remainder is the value. toString writes each set field back as its letter, its value and a 0x19
 * separator, in fixed A-to-T order. toPacket wraps that text in a numeric prefix, a 0x02 character
 * and a newline. A value equal to its unset marker, such as a parsed "C-1", is dropped on output.
 */
package unnamed;

public class TaggedMessage {
    /**
     * Unlike the other numeric fields, this one is boxed. toString compares it to -1 by unboxing,
     * so it must not be null when toString runs.
     */
    private Short tagA = -1;
    private String tagB = null;
    /**
     * Here -1 doubles as the unset marker, so setting tagC, tagF or tagM to -1 removes that field
     * from toString output.
     */
    private int tagC = -1;
    private String tagD = null;
    private String tagE = null;
    private int tagF = -1;
    private String tagG = null;
    private String tagH = null;
    private String tagI = null;
    private String tagJ = null;
    private short tagK = -1;
    private String tagL = null;
    private int tagM = -1;
    /**
     * A space marks these two fields as unset, so a parsed space value is left out by toString.
     */
    private char tagN = ' ';
    private char tagO = ' ';
    private short tagP = -1;
    private String tagQ = null;
    private String tagR = null;
    private String tagS = null;
    private String tagT = null;
    /**
     * Neither parseTags nor toString reads or writes these two fields; they change only through
     * their setters.
     */
    private String unmappedText = null;
    private String rawText = null;

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }
    public String getRawText() {
        return this.rawText;
    }
    public Short getTagA() {
        return tagA;
    }
    public void setTagA(Short tagA) {
        this.tagA = tagA;
    }
    public String getTagB() {
        return tagB;
    }
    public void setTagB(String tagB) {
        this.tagB = tagB;
    }
    public int getTagC() {
        return tagC;
    }
    public void setTagC(int tagC) {
        this.tagC = tagC;
    }
    public String getTagD() {
        return tagD;
    }
    public void setTagD(String tagD) {
        this.tagD = tagD;
    }
    public String getTagE() {
        return tagE;
    }
    public void setTagE(String tagE) {
        this.tagE = tagE;
    }
    public int getTagF() {
        return tagF;
    }
    public void setTagF(int tagF) {
        this.tagF = tagF;
    }
    public String getTagG() {
        return tagG;
    }
    public void setTagG(String tagG) {
        this.tagG = tagG;
    }
    public String getTagH() {
        return tagH;
    }
    public void setTagH(String tagH) {
        this.tagH = tagH;
    }
    public String getTagI() {
        return tagI;
    }
    public void setTagI(String tagI) {
        this.tagI = tagI;
    }
    public String getTagJ() {
        return tagJ;
    }
    public void setTagJ(String tagJ) {
        this.tagJ = tagJ;
    }
    public short getTagK() {
        return tagK;
    }
    public void setTagK(short tagK) {
        this.tagK = tagK;
    }
    public String getTagL() {
        return tagL;
    }
    public void setTagL(String tagL) {
        this.tagL = tagL;
    }
    public int getTagM() {
        return tagM;
    }
    public void setTagM(int tagM) {
        this.tagM = tagM;
    }
    public char getTagN() {
        return tagN;
    }
    public void setTagN(char tagN) {
        this.tagN = tagN;
    }
    public char getTagO() {
        return tagO;
    }
    public void setTagO(char tagO) {
        this.tagO = tagO;
    }
    public short getTagP() {
        return tagP;
    }
    public void setTagP(short tagP) {
        this.tagP = tagP;
    }
    public String getTagQ() {
        return tagQ;
    }
    public void setTagQ(String tagQ) {
        this.tagQ = tagQ;
    }
    public String getTagR() {
        return tagR;
    }
    public void setTagR(String tagR) {
        this.tagR = tagR;
    }
    public String getTagS() {
        return tagS;
    }
    public void setTagS(String tagS) {
        this.tagS = tagS;
    }
    public String getTagT() {
        return tagT;
    }
    public void setTagT(String tagT) {
        this.tagT = tagT;
    }
    public String getUnmappedText() {
        return unmappedText;
    }
    public void setUnmappedText(String unmappedText) {
        this.unmappedText = unmappedText;
    }
    // Methods
    /**
     * Reads tags whose first character names the field and whose rest is the value.
     *
     * @param tags
     */
    public void parseTags(String[] tags) throws Exception {
        // A null array changes nothing. Null entries inside the array are skipped one by one.
        if (tags == null) {
            return;
        }
        // reading tags into attributes
        for (int k = 0; k < tags.length; k++) {
            if (tags[k] == null) {
                continue;
            }
            // Empty and one-character tokens are skipped, so a bare letter leaves its field
            // unchanged. This also ensures that the charAt(1) calls for N and O always find a
            // second character.
            if (tags[k].length() > 1) {
                // Letters outside A to T and V are ignored, and a later token for the same letter
                // overwrites an earlier one. A number that does not parse throws
                // NumberFormatException out of the method, and fields set from earlier tokens stay
                // set. For example, "C42" sets tagC to 42, while "Cx" throws.
                switch (tags[k].charAt(0)) {
                    case 'A':
                        // Short fields accept only -32768 to 32767, so "A40000" throws.
                        tagA = Short.parseShort(tags[k].substring(1));
                        break;
                    case 'B':
                        tagB = tags[k].substring(1);
                        break;
                    case 'C':
                        tagC = Integer.parseInt(tags[k].substring(1));
                        break;
                    case 'D':
                        tagD = tags[k].substring(1);
                        break;
                    case 'E':
                        tagE = tags[k].substring(1);
                        break;
                    case 'F':
                        tagF = Integer.parseInt(tags[k].substring(1));
                        break;
                    case 'G':
                        tagG = tags[k].substring(1);
                        break;
                    case 'H':
                        tagH = tags[k].substring(1);
                        break;
                    case 'I':
                        tagI = tags[k].substring(1);
                        break;
                    case 'J':
                        tagJ = tags[k].substring(1);
                        break;
                    case 'K':
                        tagK = Short.parseShort(tags[k].substring(1));
                        break;
                    case 'L':
                        tagL = tags[k].substring(1);
                        break;
                    case 'M':
                        tagM = Integer.parseInt(tags[k].substring(1));
                        break;
                    case 'N':
                        // Only the character right after the letter is kept: "NXY" sets tagN to X.
                        tagN = tags[k].charAt(1);
                        break;
                    case 'O':
                        tagO = tags[k].charAt(1);
                        break;
                    case 'P':
                        tagP = Short.parseShort(tags[k].substring(1));
                        break;
                    case 'Q':
                        tagQ = tags[k].substring(1);
                        break;
                    case 'R':
                        tagR = tags[k].substring(1);
                        break;
                    case 'S':
                        tagS = tags[k].substring(1);
                        break;
                    case 'T':
                        tagT = tags[k].substring(1);
                        break;
                    // V writes the same field as K, and toString emits only K, so "V7" comes back
                    // as "K7". When both letters occur, the later token wins.
                    case 'V': // also sets tagK
                        tagK = Short.parseShort(tags[k].substring(1));
                        break;
                }
            }
        }
    }
    public String toPacket() { // generate the string
        StringBuffer buffer = new StringBuffer();
        // The char literal is octal 104, which is decimal 68. The int cast makes append write the
        // digits "68", the same prefix that Alert.toAckMessage writes.
        buffer.append((int) '\104').append("\002").append(this.toString()).append("\n");
        return buffer.toString();
    }
    @Override
    public String toString() {
        // Example: with only tagB "x" and tagC 5 set, the result is "Bx", 0x19, "C5", 0x19. Every
        // emitted field ends with the separator, including the last one. With nothing set, the
        // result is empty.
        StringBuffer buffer = new StringBuffer();
        if (tagA != -1) {
            buffer.append('A').append(tagA).append("\u0019");
        }
        if (tagB != null) {
            buffer.append('B').append(tagB).append("\u0019");
        }
        if (tagC != -1) {
            buffer.append('C').append(tagC).append("\u0019");
        }
        if (tagD != null) {
            buffer.append('D').append(tagD).append("\u0019");
        }
        if (tagE != null) {
            buffer.append('E').append(tagE).append("\u0019");
        }
        if (tagF != -1) {
            buffer.append('F').append(tagF).append("\u0019");
        }
        if (tagG != null) {
            buffer.append('G').append(tagG).append("\u0019");
        }
        if (tagH != null) {
            buffer.append('H').append(tagH).append("\u0019");
        }
        if (tagI != null) {
            buffer.append('I').append(tagI).append("\u0019");
        }
        if (tagJ != null) {
            buffer.append('J').append(tagJ).append("\u0019");
        }
        if (tagK != -1) {
            buffer.append('K').append(tagK).append("\u0019");
        }
        if (tagL != null) {
            buffer.append('L').append(tagL).append("\u0019");
        }
        if (tagM != -1) {
            buffer.append('M').append(tagM).append("\u0019");
        }
        if (tagN != ' ') {
            buffer.append('N').append(tagN).append("\u0019");
        }
        if (tagO != ' ') {
            buffer.append('O').append(tagO).append("\u0019");
        }
        if (tagP != -1) {
            buffer.append('P').append(tagP).append("\u0019");
        }
        if (tagQ != null) {
            buffer.append('Q').append(tagQ).append("\u0019");
        }
        if (tagR != null) {
            buffer.append('R').append(tagR).append("\u0019");
        }
        if (tagS != null) {
            buffer.append('S').append(tagS).append("\u0019");
        }
        if (tagT != null) {
            buffer.append('T').append(tagT).append("\u0019");
        }
        // No terminator is added here; toPacket appends the newline.
        return buffer.toString();
    }
}
