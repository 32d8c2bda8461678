/*
 * Tests Bucket, the token account for one volume licence. It covers consumption capped at the
 * licence maximum, and a status chosen from obsolescence, expiry and remaining tokens. It also
 * covers renewal dates for EVERY_X and CALENDAR_DAY recurrences, refresh from a changed licence,
 * and clone keeping its own dates. Dates are built relative to now with days(n).
 */
package scanserver.licensing.volumelic;

import static org.junit.jupiter.api.Assertions.*;
import static scancommon.licensing.volumelic.VolumeBucketStatus.*;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import scancommon.licensing.volumelic.FeatureType;
import scancommon.licensing.volumelic.Recurrence;
import scancommon.licensing.volumelic.VolumeLicense;

class BucketTest {

    static final long DAY = 86_400_000L;

    static Date days(int n) {
        // n * DAY is computed in long because DAY is long, so large n cannot overflow int.
        return new Date(System.currentTimeMillis() + n * DAY);
    }

    static VolumeLicense lic(long tokens, int prio, Date exp, Date obs) {
        return new VolumeLicense("vl", FeatureType.SCAN, tokens, prio, exp, obs);
    }

    static Bucket bucket(long tokens, Date exp) {
        // Priority 1 and an obsolete date 30 days ahead, so only the expiry and consumption decide
        // the status.
        return new Bucket(lic(tokens, 1, exp, days(30)), "f", new Date());
    }

    @Test
    void consumeCapsAtMaximumAndReturnsOverflow() {
        Bucket b = bucket(100, null);
        // 90 of 100 fits, leaving 10. The next 15 fill the bucket and return the 5 over. Once it
        // is full, all 7 further tokens come back.
        assertEquals(0, b.consumeTokens(90));
        assertEquals(ACTIVATED, b.getStatus());
        assertEquals(5, b.consumeTokens(15));
        assertEquals(100, b.getConsumedTokens());
        assertEquals(0, b.remainingTokens());
        assertEquals(DEPLETED, b.getStatus());
        assertEquals(7, b.consumeTokens(7));
        assertEquals(100, b.getConsumedTokens());
        Bucket exact = bucket(10, null);
        // Consuming exactly the maximum returns 0 and still makes the bucket DEPLETED.
        assertEquals(0, exact.consumeTokens(10));
        assertEquals(DEPLETED, exact.getStatus());
    }

    @Test
    void statusMovesBetweenStates() {
        Bucket b = new Bucket(lic(10, 1, null, days(-1)), "f", new Date());
        // Obsolete outranks depleted: a full bucket stays OBSOLETE until refreshBucket applies a
        // licence with a later obsolete date.
        assertEquals(OBSOLETE, b.getStatus());
        b.consumeTokens(10);
        assertEquals(OBSOLETE, b.getStatus());
        b.setConsumedTokens(0);
        b.refreshBucket(lic(10, 1, null, days(5)));
        assertEquals(ACTIVATED, b.getStatus());

        Bucket e = bucket(10, days(-1));
        // A past expiry alone gives EXPIRED, but depletion outranks it once all tokens are used.
        assertEquals(EXPIRED, e.getStatus());
        e.consumeTokens(10);
        assertEquals(DEPLETED, e.getStatus());

        Bucket d = bucket(10, days(5));
        d.consumeTokens(10);
        assertEquals(DEPLETED, d.getStatus());
        // Renewal resets consumption to 0, reactivates the bucket and stamps the last renewal
        // date.
        d.renewBucket();
        assertEquals(0, d.getConsumedTokens());
        assertEquals(ACTIVATED, d.getStatus());
        assertNotNull(d.getLastRenewalDate());
    }

    @Test
    void everyXRenewalCountsFromActivationThenLastRenewal() {
        // EVERY_X with Calendar.MONTH and 3 means three months after the base, computed with
        // Calendar.add. A base on the 31st therefore lands on the last day of a shorter month.
        Recurrence r = new Recurrence(Recurrence.Type.EVERY_X, 0, 0, Calendar.MONTH, 3);
        Calendar c = Calendar.getInstance();
        c.set(2020, Calendar.JANUARY, 31, 10, 0, 0);
        Bucket b = bucket(10, null).setActivationDate(c.getTime());
        c.add(Calendar.MONTH, 3);
        assertEquals(c.getTime(), b.calculateRenewalDate(r));
        // After a renewal the base becomes the last renewal date instead of the activation date.
        b.renewBucket();
        c.setTime(b.getLastRenewalDate());
        c.add(Calendar.MONTH, 3);
        assertEquals(c.getTime(), b.calculateRenewalDate(r));
    }

    @Test
    void calendarDayRenewalIsNeverBeforeBaseDate() {
        // CALENDAR_DAY on January 15: the first such day not before the base date.
        Recurrence r = new Recurrence(Recurrence.Type.CALENDAR_DAY, Calendar.JANUARY, 15, 0, 0);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Calendar c = Calendar.getInstance();
        c.clear();
        // Activated on the 14th, renewal falls on the 15th of the same year. Activated on the
        // 16th, that day has passed, so renewal moves to the next year.
        c.set(year, Calendar.JANUARY, 14);
        Bucket b = bucket(10, null).setActivationDate(c.getTime());
        Calendar got = Calendar.getInstance();
        got.setTime(b.calculateRenewalDate(r));
        assertEquals(List.of(year, Calendar.JANUARY, 15),
                List.of(got.get(Calendar.YEAR), got.get(Calendar.MONTH), got.get(Calendar.DAY_OF_MONTH)));
        c.set(year, Calendar.JANUARY, 16);
        b.setActivationDate(c.getTime());
        got.setTime(b.calculateRenewalDate(r));
        assertEquals(List.of(year + 1, Calendar.JANUARY, 15),
                List.of(got.get(Calendar.YEAR), got.get(Calendar.MONTH), got.get(Calendar.DAY_OF_MONTH)));
    }

    @Test
    void refreshTakesChangedLicense() {
        Bucket b = bucket(100, null);
        b.consumeTokens(60);
        // The new maximum 50 is below the 60 already consumed, so remaining is 0 rather than
        // negative and the status turns DEPLETED. Consumption stays at 60, so raising the maximum
        // to 200 gives 140, and the past expiry then shows as EXPIRED.
        b.refreshBucket(lic(50, 7, null, days(30)));
        assertEquals(50, b.getMaximumTokens());
        assertEquals(7, b.getPriority());
        assertEquals(0, b.remainingTokens());
        assertEquals(DEPLETED, b.getStatus());
        b.refreshBucket(lic(200, 7, days(-1), days(30)));
        assertEquals(140, b.remainingTokens());
        assertEquals(EXPIRED, b.getStatus());
    }

    @Test
    void cloneDoesNotShareDates() {
        Bucket b = bucket(10, days(5));
        b.renewBucket();
        long act = b.getActivationDate().getTime();
        long exp = b.getExpirationDate().getTime();
        long ren = b.getLastRenewalDate().getTime();
        // The clone gets its own Date objects and token count: zeroing its dates and consuming on
        // it leave the original unchanged, while the licence uuid carries over.
        Bucket c = (Bucket) b.clone();
        c.getActivationDate().setTime(0);
        c.getExpirationDate().setTime(0);
        c.getLastRenewalDate().setTime(0);
        c.consumeTokens(3);
        assertEquals(act, b.getActivationDate().getTime());
        assertEquals(exp, b.getExpirationDate().getTime());
        assertEquals(ren, b.getLastRenewalDate().getTime());
        assertEquals(0, b.getConsumedTokens());
        assertEquals("vl", c.getVolumeLicenseUuid());
    }
}
