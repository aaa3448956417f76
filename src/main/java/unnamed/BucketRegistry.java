/*
 * Lazily creates and returns three process-wide MessageQueue2 instances, one per getter. Each
 * getter is synchronized on the class, so concurrent first calls share one instance and do not
 * each create their own.
 */
package unnamed;

public class BucketRegistry {
    private static MessageQueue2 primaryBucket = null;
    private static MessageQueue2 secondaryBucket = null;
    private static MessageQueue2 tertiaryBucket = null;

    public static synchronized MessageQueue2 getPrimaryBucket() {
        if (null == primaryBucket) primaryBucket = new MessageQueue2();
        return primaryBucket;
    }

    public static synchronized MessageQueue2 getSecondaryBucket() {
        if (null == secondaryBucket) secondaryBucket = new MessageQueue2();
        return secondaryBucket;
    }

    public static synchronized MessageQueue2 getTertiaryBucket() {
        if (null == tertiaryBucket) tertiaryBucket = new MessageQueue2();
        return tertiaryBucket;
    }
}
