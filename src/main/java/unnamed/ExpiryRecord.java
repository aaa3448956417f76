/*
 * Holds one dated record and decides, at day granularity in the default time zone, whether its
 * date has come. The constructor fixes the due time in dateMillis; compareDay and isDue compare it
 * with the current clock on each call, and both read mode, which is public and can change after
 * construction. isDue also checks mode against the value it had at construction, kept in
 * initialMode.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

public class ExpiryRecord {
    private long dateMillis;
    private String symbol;

    private String title;
    private int count;
    private int limit;
    public float ratio;
    private int level;
    private float weight;
    private String group ;
    private String detail;
    /* mode 1 is recurring */
    public int mode, extra;
    private int initialMode;

    /**
     * Parameters land in fields of other names: timerTitle in title, limit in level, ratio in
     * weight, title in group, messageText in detail, yearStore in count, count in limit, and modes
     * in both mode and initialMode. The field ratio stays 0 until setRatio; the initialMode
     * parameter only shifts the date.
     */
    public ExpiryRecord(String timerTitle, String symbol, int limit, float ratio, String title, String messageText, int yearStore,
                        short monthStore, int count, long dateMillis, int initialMode, int modes, int interval) {

        this.title = timerTitle;
        this.symbol = symbol;
        this.level = limit;
        this.weight = ratio;
        this.group = title;
        this.detail = messageText;
        this.count = yearStore;
        this.limit = count;
        this.mode = modes;
        this.extra = interval;

        // shifted by (initialMode - 1) days
        dateMillis += (initialMode - 1) * 24 * 60 * 60 * 1000;
        this.dateMillis = dateMillis;

        this.initialMode = modes;
    }

    public String getGroup() {
        return group;
    }

    public String getDetail() {
        return detail;
    }

    public int getCount() {
        return count;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public int getMode() {
        return mode;
    }

    public float getRatio() {
        return ratio;
    }

    public void setRatio(float execaverageprice) {
        ratio = execaverageprice;
    }

    public int getLevel() {
        return level;
    }

    public float getWeight() {
        return weight;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setNote(String note) {
        this.symbol = note;
    }

    /**
     * Both times are cut to local midnight. Gives -1 once today is past the due day, whatever the
     * mode; otherwise 0 for a recurring record or when today is the due day, and 1 while the due
     * day is still ahead, so due tomorrow with mode 0 gives 1.
     */
    public int compareDay() {
        Calendar date = Calendar.getInstance();
        date.setTime(new java.util.Date(dateMillis));

        Calendar current = Calendar.getInstance();
        current.setTime(new java.util.Date());

        date.set(Calendar.MILLISECOND, 0);
        date.set(Calendar.SECOND, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.HOUR_OF_DAY, 0);

        current.set(Calendar.MILLISECOND, 0);
        current.set(Calendar.SECOND, 0);
        current.set(Calendar.MINUTE, 0);
        current.set(Calendar.HOUR_OF_DAY, 0);

        if (current.getTime().getTime() > date.getTime().getTime())
            return -1;

        if (mode == 1) //recuring
        {
            date = null;
            current = null;
            return 0;
        }

        if (current.getTime().getTime() == date.getTime().getTime()) {
            date = null;
            current = null;
            return 0;
        }

        date = null;
        current = null;
        return 1;
    }

    // return true if current date is te larger or equal to date in accordance
    // with  mode....
    public boolean isDue() {
        Calendar date = Calendar.getInstance();
        date.setTime(new java.util.Date(dateMillis));

        Calendar current = Calendar.getInstance();
        current.setTime(new java.util.Date());

        date.clear(Calendar.MILLISECOND);
        date.clear(Calendar.SECOND);
        date.clear(Calendar.MINUTE);
        date.set(Calendar.HOUR_OF_DAY, 0);

        current.clear(Calendar.MILLISECOND);
        current.clear(Calendar.SECOND);
        current.clear(Calendar.MINUTE);
        current.set(Calendar.HOUR_OF_DAY, 0);

        //current=now, date=due date
        if (current.equals(date)) //if date match, accept
        {
            // A changed mode makes the due day itself not due; this branch has no else, so it
            // falls through to false even after the due time has passed that day.
            if (initialMode == mode) //only while mode is unchanged
            {
                date = null;
                current = null;
                return true; // today is the date....
            }
        } else //date not match
        {
            Date today = new Date();
            // Compares exact milliseconds rather than days, so any moment after the due time on a
            // later day counts as due.
            if (today.getTime() > dateMillis) //past due
            {
                date = null;
                current = null;
                return true;
            }
        }

        date = null;
        current = null;
        return false;
    }

}
