/*
 * Looks up per-exchange symbol data from the price database and keeps it in memory. The sector map
 * is filled from rows whose instrument type is not 7, and the category map from rows whose type is
 * 7. One instance is shared through getInstance, and nothing is loaded until load is called. A
 * separate key/value table holds entries the caller puts in directly.
 */
package unnamed;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Hashtable;

public class SymbolMap {

    /**
     * Created on the first getInstance call and then returned on every later call.
     */
    private static SymbolMap instance = null;

    private Hashtable<String, String> sectors = null; // STOCK=>Sector
    private Hashtable<String, String> categories = null; // Index=>Category

    /**
     * putValue and putSetting both write here, so a value and a setting under the same key
     * overwrite each other.
     */
    private Hashtable values = null;
    private Hashtable extras;
    /**
     * Holds the symbol of the last category row whose trimmed category equals "IM", ignoring case;
     * it stays null if no row matches.
     */
    private String imSymbol = null;
    /**
     * Bound as the only parameter of both queries, so setExchange must run before either load
     * method.
     */
    private String exchange = null;

    /**
     * Set only while a load runs and cleared in its finally block; each load fetches the
     * connection again.
     */
    private DbConnector connection = null;

    public SymbolMap() {
        values = new Hashtable();
        extras = new Hashtable();
        sectors = new Hashtable();
        categories = new Hashtable();
    }

    /**
     * Sets the exchange first because both loaders read it; the two loads fill separate maps, so
     * their order does not matter.
     */
    public void load(String exchange) {
        setExchange(exchange);
        loadSectors();
        loadCategories();
    }

    public void loadSectors() {


        connection = AppConfig.getInstance().getListener().getPriceDb();
        PreparedStatement pStmt = null;
        ResultSet rSet = null;
        int counter = 0;
        try {
            // Instrument type 7 is left out here and read by loadCategories, so the two loads
            // together split the table between the two maps.
            pStmt = connection.getConnection().prepareStatement("SELECT SYMBOL, SECTOR, INSTRUMENTTYPE, DEC_CORRECTION_FACTOR, MARKET_CODE FROM ESP_SYMBOLMAP"
                    + " WHERE EXCHANGE = ?"
                    + " AND INSTRUMENTTYPE <> " + 7);
            pStmt.setString(1, exchange);

            rSet = pStmt.executeQuery();

            while (rSet.next()) {
                try {
                    String symbol = rSet.getString("SYMBOL");
                    String sector = rSet.getString("SECTOR");

                    // Rows with a null sector are skipped and not counted; a repeated symbol
                    // replaces the earlier sector but is still counted.
                    if (sector != null) {
                        sectors.put(symbol, sector);
                        counter++;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            LogManager.logServer("<SymbolMap> Symbols Loaded with Sectors for " + exchange + " : " + counter);

        } catch (SQLException sqle) {
            // A query failure is only printed, and the maps keep whatever was loaded before it.
            sqle.printStackTrace();
        } finally {
            try {
                // rSet or pStmt is still null if prepare or execute failed; the
                // NullPointerException from close is swallowed.
                rSet.close();
            } catch (Exception e) {
            }
            try {
                pStmt.close();
            } catch (Exception e1) {
            }
            connection = null;
            rSet = null;
            pStmt = null;
        }
    }

    public void loadCategories() {

        connection = AppConfig.getInstance().getListener().getPriceDb();
        PreparedStatement pStmt = null;
        ResultSet rSet = null;
        int counter = 0;
        try {
            pStmt = connection.getConnection().prepareStatement("SELECT SYMBOL, CATEGORY , INSTRUMENTTYPE, DEC_CORRECTION_FACTOR, MARKET_CODE FROM ESP_SYMBOLMAP"
                    + " WHERE EXCHANGE = ?"
                    + " AND INSTRUMENTTYPE = " + 7);
            pStmt.setString(1, exchange);

            rSet = pStmt.executeQuery();

            while (rSet.next()) {
                try {
                    String symbol = rSet.getString("SYMBOL");
                    String category = rSet.getString("CATEGORY");

                    if (category != null) {
                        // Trimmed before it is stored and before the "IM" test, so padded values
                        // still match.
                        category = category.trim();
                        categories.put(symbol, category);
                        if (category.equalsIgnoreCase("IM")) {
                            imSymbol = symbol;
                        }
                        counter++;
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            LogManager.logServer("<SymbolMap> Index Loaded with Category for " + exchange + " : " + counter);

        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            try {
                rSet.close();
            } catch (Exception e) {
            }
            try {
                pStmt.close();
            } catch (Exception e1) {
            }
            connection = null;
            rSet = null;
            pStmt = null;
        }
    }

    public void putValue(String key, String value) {
        values.put(key, value);
    }

    public void putSetting(String key, String value) {
        values.put(key, value);
    }

    public void setExchange(String ex) {
        exchange = ex;
    }

    public String getValue(String key) {
        return (String) values.get(key);
    }

    public static SymbolMap getInstance() {
        if (instance == null) {
            instance = new SymbolMap();
        }
        return instance;
    }

    /**
     * Returns null before loadSectors has run or when the symbol had no sector.
     */
    public String getSector(String symbol) {
        return sectors.get(symbol);
    }

    public String getImSymbol() {
        return imSymbol;
    }
}
