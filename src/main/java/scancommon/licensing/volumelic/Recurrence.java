/*
 * Holds immutable renewal settings. Which fields matter depends on type: month and day for
 * CALENDAR_DAY, and periodType and period for EVERY_X.
 */
package scancommon.licensing.volumelic;

/**
 * When a volume licence's buckets are renewed: on a calendar day every year (month in Calendar's
 * zero-based numbering), or every period of a Calendar field.
 */
public class Recurrence {

    public enum Type {
        CALENDAR_DAY, EVERY_X
    }

    private final Type type;
    private final int month;
    private final int day;
    private final int periodType;
    private final int period;

    /**
     * For example, CALENDAR_DAY with month 0 and day 15 means every 15 January, and EVERY_X with
     * Calendar.MONTH and 3 means every three months.
     */
    public Recurrence(Type type, int month, int day, int periodType, int period) {
        this.type = type;
        this.month = month;
        this.day = day;
        this.periodType = periodType;
        this.period = period;
    }

    public Type getType() {
        return type;
    }

    public int getMonth() {
        return month;
    }

    public int getDay() {
        return day;
    }

    public int getPeriodType() {
        return periodType;
    }

    public int getPeriod() {
        return period;
    }

}
