package unnamed;

/**
 * Limit on the symbol list of one exchange sent to a client at login.
 */
public class SubscribedSymbolsList {

    /**
     * Most symbols sent per exchange when the client has no market allowance. The value is not in
     * the code: it is read from SYMBOLS_ADCOL, and without that key the list is not cut.
     */
    public static final int SYMBOLS_ADCOL = ServerConfig.getIntOrDefault("SYMBOLS_ADCOL", Integer.MAX_VALUE);
}
