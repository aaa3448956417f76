/*
 * Holds a product's code, name, size and price, plus a count/remaining allocation, and flags which
 * descriptive fields changed so that encodeChanges writes only those. The constructor flags code,
 * name and size, setPrice flags price only on a real change, and markAllChanged forces a full
 * resend. setCount starts an allocation, decrementRemaining uses it up and reset clears it.
 */
package unnamed;

public class Product {

    private String code;
    private double size;
    private double price;
    private String name;

    private boolean active;
    private int count;
    private int remaining;
    private final ComputerInfo owner;

    private boolean nameChanged;
    private boolean sizeChanged;
    private boolean priceChanged;
    private boolean codeChanged;

    public Product(ComputerInfo srv, String cod, String nam, double sz) {
        this.owner = srv;
        this.size = sz;
        this.sizeChanged = true;
        this.name = nam;
        this.nameChanged = true;
        this.code = cod;
        this.codeChanged = true;
    }


    public String getName() {
        return this.name;
    }

    public double getSize() {
        return this.size;
    }

    public String getCode() {
        return this.code;
    }

    public boolean isActive() {
        return this.active;
    }

    public int getCount() {
        return this.count;
    }

    public int getRemaining() {
        return this.remaining;
    }

    public void decrementRemaining() {
        this.remaining--;
    }

    public double getPrice() {
        return this.price;
    }

    public void setPrice(double p) {
        // Setting the same price again leaves the flag clear, so no redundant D field is sent.
        if(this.price != p) {
            this.price = p;
            priceChanged = true;
        }
    }

    public void reset() {
        this.count = 0;
        this.remaining = 0;
        active = false;
    }

    public void setCount(int c) {
        // Remaining starts equal to count, so setCount(5) followed by two decrementRemaining calls
        // leaves count 5 and remaining 3.
        this.count = c;
        this.remaining = c;

        this.active = true;
    }

    // Encodes only the fields changed since the last call and clears their flags
    public String encodeChanges() {
        StringBuilder enc = new StringBuilder();
        if(this.codeChanged) {
            enc.append("\u0019"); enc.append('A'); enc.append(this.getCode());
            this.codeChanged = false;
        }
        if(this.nameChanged){
            enc.append("\u0019"); enc.append('B'); enc.append(this.getName());
            this.nameChanged = false;
        }
        if(this.sizeChanged){
            enc.append("\u0019"); enc.append('C'); enc.append(this.getSize());
            this.sizeChanged = false;
        }
        if(this.priceChanged) {
            enc.append("\u0019"); enc.append('D'); enc.append(this.getPrice());
            this.priceChanged = false;
        }
        return enc.toString();
    }

    public void markAllChanged() {
        sizeChanged = true;
        priceChanged = true;
        nameChanged = true;
        codeChanged = true;
    }
}
