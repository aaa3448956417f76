/*
 * Pairs an integer code with a text label in public fields that the constructor sets.
 */
package unnamed;

public class CodeLabel {
    public static final short TYPE_ONE = 1;
    public static final short TYPE_TWO = 2;

    /* fields */
    public int code = 0;
    public String label = null;

    /* constructor */
    public CodeLabel(int code, String label) {
        this.code = code;
        this.label = label;
    }

}
