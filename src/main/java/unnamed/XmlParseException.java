/*
 * Unchecked exception whose message names the element being parsed, or the XML definition when
 * elementName is null, and can include a line number.
 */
package unnamed;

/**
 * XmlParseException indicates a failure to parse XML. See stack trace to find failure point
 */

public class XmlParseException extends RuntimeException {

    /**
     * getLine() returns this value when no line number was given.
     */
    public static final int UNSET_LINE = -1;

    private int line;

    public XmlParseException(String elementName, String msg) {
        super("XML Parse Exception during parsing of " + (elementName == null ? "the XML definition" : "a " + elementName + " element") + ": " + msg);
        this.line = UNSET_LINE;
    }

    public XmlParseException(String elementName, int line, String msg) {
        super("XML Parse Exception during parsing of " + (elementName == null ? "the XML definition" : "a " + elementName + " element") + " at line " + line + ": " + msg);
        this.line = line;
    }

    public int getLine() {
        return line;
    }

}
