/*
 * Keeps two static tables, shared by all callers, mapping names to codes and back. They are filled
 * from pipe-separated alternating pairs such as "A|1|B|2". Loading adds to existing entries, and
 * repeated keys overwrite. An odd trailing element is silently dropped after the earlier pairs are
 * stored.
 */
package unnamed;

import java.util.Hashtable;

public class SymbolMap2 {

    public static Hashtable nameToCode = new Hashtable();
    public static Hashtable codeToName = new Hashtable();

    public SymbolMap2() {
    }

    public static void loadMapping(String input) {
        String records[] = input.split("\\|");
        try {
            int i = 0;
            while (i < records.length) {
                String key = records[i++];
                String value = records[i++];
                nameToCode.put(key, value);
                codeToName.put(value, key);
            }
        } catch (Exception e) {
        }
        records = null;
    }
    
    public static String getCode(String name) {
        return (String) nameToCode.get(name);
    }
}
