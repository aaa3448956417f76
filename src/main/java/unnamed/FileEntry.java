package unnamed;

/**
 * One downloadable file in FileRequestProcessor's catalogue: its key, its exchange ("*" when it
 * is shared by all), its size in bytes and its version (0 when the file carries none).
 */
public class FileEntry {

    private String name = null;
    private String exchange = null;
    private int size = 0;
    private double version = 0;

    public FileEntry(String name, String exchange, int size) {
        this.name = name;
        this.exchange = exchange;
        this.size = size;
    }

    public void setRatio(double version) {
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return exchange;
    }

    public int getCount() {
        return size;
    }

    public double getRatio() {
        return version;
    }

    @Override
    public String toString() {
        return name + "\t" + exchange + "\t" + size + "\t" + version;
    }
}
