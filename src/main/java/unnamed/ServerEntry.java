/*
 * Holds one host status row (host, port, mode, state, optional detail and an enabled flag) and
 * renders it two ways: serialize() for transmission and toString() for readable output.
 */
package unnamed;

/**
 * This explains the data that needs to be send over for each entry in Host
 * Status
 *
 */
public class ServerEntry {

    private String host;
    private int port;
    private int mode;
    private int state;
    private String detail;
    /**
     * Stored and returned only; neither serialize() nor toString() includes it.
     */
    private boolean enabled;

    public ServerEntry() {
    }

    /**
     * detail stays null and enabled stays false until their setters are called.
     */
    public ServerEntry(String host, int port, int mode, int state) {
        this.host = host;
        this.port = port;
        this.mode = mode;
        this.state = state;
    }

    /**
     * Each field follows the separator character and a one-letter tag, A for host through E for
     * detail. Example: host x, port 80, mode 1, state 0 and no detail give separator Ax separator
     * B80 separator C1 separator D0; the E field is added only when detail is non-null.
     */
    public String serialize() {
        StringBuilder sb = new StringBuilder();
        sb.append("\u0019");
        sb.append('A');
        sb.append(host);
        sb.append("\u0019");
        sb.append('B');
        sb.append(port);
        sb.append("\u0019");
        sb.append('C');
        sb.append(mode);
        sb.append("\u0019");
        sb.append('D');
        sb.append(state);
        if (detail != null) {
            sb.append("\u0019");
            sb.append('E');
            sb.append(detail);
        }
        return sb.toString();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setState(int state) {
        this.state = state;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public int getMode() {
        return mode;
    }

    public int getState() {
        return state;
    }

    public String getDetail() {
        return detail;
    }

    public String getHost() {
        return host;

    }

    public int getPort() {
        return port;

    }

    @Override
    public String toString() {
        // Mode 0 prints SC and 1 prints SS; state 0 prints DOWN and 1 prints OK; any other value
        // prints N/A. A null host or detail prints as the text null, for example "x:443 SS OK
        // null".
        StringBuilder sb = new StringBuilder();
        sb.append(host);
        sb.append(":");
        sb.append(port);
        sb.append(" ");
        switch (mode) {
            case 0: {
                sb.append("SC");

                break;
            }
            case 1: {
                sb.append("SS");
                break;

            }
            default: {
                sb.append("N/A");
            }
        }
        sb.append(" ");
        switch (state) {
            case 0: {
                sb.append("DOWN");
                break;

            }
            case 1: {
                sb.append("OK");
                break;

            }
            default: {
                sb.append("N/A");
            }
        }
        sb.append(" ");
        sb.append(detail);
        return sb.toString();

    }

}
