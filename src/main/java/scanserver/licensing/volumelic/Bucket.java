/*
 * Tracks a token allowance taken from a volume license: tokens used against a maximum, plus a
 * lifecycle status worked out from token use and from the expiration and obsoletion dates. The
 * constructor copies the limits from a VolumeLicense, and refreshBucket reads them again later.
 * consumeTokens, renewBucket and the copyBucketState methods change token usage, and each of them
 * ends in updateStatus. updateStatus recomputes the status and then calls the one registered
 * listener with the previous status. Renewal dates come from a Recurrence, either a fixed calendar
 * day or a period added to the last renewal or the activation date.
 */
package scanserver.licensing.volumelic;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.function.BiConsumer;

import scancommon.licensing.volumelic.FeatureType;
import scancommon.licensing.volumelic.Recurrence;
import scancommon.licensing.volumelic.VolumeBucketStatus;
import scancommon.licensing.volumelic.VolumeLicense;

public class Bucket implements Serializable, Cloneable {

    private Date                activationDate;
    private Date                obsoletionDate;
    private Date                renewalDate;
    private Date                expirationDate;
    private VolumeBucketStatus  status;
    private FeatureType         featureType;
    private int                 priority;
    private long                consumedTokens;
    private long                maximumTokens;
    private String              volumeLicenseUuid;
    private String              fileName;
    /**
     * Transient, so a deserialized bucket has no listener until addStatusChangeLsr is called
     * again; Object.clone still copies the reference, so a clone shares it.
     */
    private transient BiConsumer<VolumeBucketStatus, Bucket> statusChangeLsr;

    public Bucket() {
    }

    public Bucket(VolumeLicense volumeLicense, String fileName, Date activationDate) {
        this.activationDate = activationDate;
        this.obsoletionDate = volumeLicense.getObsoleteDate();
        this.expirationDate = volumeLicense.getExpirationDate();

        this.featureType = volumeLicense.getFeatureType();
        this.priority = volumeLicense.getConsumptionPriority();
        this.maximumTokens = volumeLicense.getNumberOfTokens();
        this.consumedTokens = 0;

        this.volumeLicenseUuid = volumeLicense.getUuid();
        this.fileName = fileName;

        // Status is still null here and no listener is registered yet, so this yields DEPLETED,
        // EXPIRED or ACTIVATED without notifying anyone; the next check then overrides it to
        // OBSOLETE when activation falls after the obsoletion date.
        updateStatus();
        if (activationDate.after(this.obsoletionDate))
            this.status = VolumeBucketStatus.OBSOLETE;
    }

    public Date getActivationDate() {
        return activationDate;
    }

    public Bucket setActivationDate(Date activationDate) {
        this.activationDate = activationDate;
        return this;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public VolumeBucketStatus getStatus() {
        return status;
    }

    public Bucket setStatus(VolumeBucketStatus status) {
        this.status = status;
        return this;
    }

    public FeatureType getFeatureType() {
        return featureType;
    }

    public int getPriority() {
        return priority;
    }

    public long getConsumedTokens() {
        return consumedTokens;
    }

    public Bucket setConsumedTokens(long consumedTokens) {
        this.consumedTokens = consumedTokens;
        return this;
    }

    public long getMaximumTokens() {
        return maximumTokens;
    }

    public String getVolumeLicenseUuid() {
        return volumeLicenseUuid;
    }

    public Bucket setFileName(String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public Date getLastRenewalDate() {
        return renewalDate;
    }

    /**
     * The last renewal is the base when there is one; otherwise the activation date is used.
     */
    public Date calculateRenewalDate(Recurrence recurrence) {
        Date baseDate = renewalDate != null ? renewalDate : activationDate;
        return calculateRenewalDate(recurrence, baseDate);
    }

    /**
     * A renewal date in the future is cleared, so the next calculateRenewalDate falls back to the
     * activation date.
     */
    public void fixRenewalDate() {
        if (renewalDate != null) {
            Date now = new Date();
            if (renewalDate.after(now))
                renewalDate = null;
        }
    }

    /**
     * Clears usage and makes now the base for the next renewal calculation.
     */
    public void renewBucket() {
        consumedTokens = 0;
        renewalDate = new Date();
        updateStatus();
    }


    /**
     * Returns the tokens that could not be taken. Example: max 100, consumed 70, request 50 gives
     * 120, available -20, overflow 20, consumed capped at 100. A request of 30 gives available 0,
     * which also takes the else branch: overflow 0, consumed 100.
     */
    public long consumeTokens(long tokens) {
        long tokenOverflow;

        // A full bucket takes nothing and returns the whole request, but its status is still
        // refreshed.
        if (getConsumedTokens() >= getMaximumTokens()) {
            tokenOverflow = tokens;
            updateStatus();
            return tokenOverflow;
        }

        long consumedTokens = tokens + getConsumedTokens();
        long availableTokens = getMaximumTokens() - consumedTokens;

        if (availableTokens > 0)
            tokenOverflow = 0;
        else {
            tokenOverflow = (-availableTokens);
            consumedTokens = getMaximumTokens();
        }

        setConsumedTokens(consumedTokens);
        updateStatus();

        return tokenOverflow;
    }

    /**
     * Clamped at zero because refreshBucket can lower maximumTokens below the count already
     * consumed.
     */
    public long remainingTokens() {
        long ret = getMaximumTokens() - getConsumedTokens();

        if (ret < 0)
            ret = 0;

        return ret;
    }

    public void refreshBucket(VolumeLicense volumeLicense) {
        obsoletionDate = volumeLicense.getObsoleteDate();
        expirationDate = volumeLicense.getExpirationDate();

        priority = volumeLicense.getConsumptionPriority();
        maximumTokens = volumeLicense.getNumberOfTokens();

        // OBSOLETE is kept only once the new obsoletion date has passed; otherwise it is cleared
        // so updateStatus can assign a live status.
        if (status == VolumeBucketStatus.OBSOLETE) {
            Date now = new Date();
            if (now.after(obsoletionDate))
                status = VolumeBucketStatus.OBSOLETE;
            else
                status = null;
        }
        updateStatus();
    }

    /**
     * Carries over only usage and activation date; limits, dates and priority stay this bucket's
     * own.
     */
    public void copyBucketState(Bucket bucket) {
        consumedTokens = bucket.getConsumedTokens();
        activationDate = bucket.getActivationDate();
        updateStatus();
    }

    public void copyBucketState(long consumedTokens, Date activationDate) {
        this.consumedTokens = consumedTokens;
        this.activationDate = activationDate;
        updateStatus();
    }


    /**
     * Precedence: OBSOLETE sticks while now is not before obsoletionDate, then DEPLETED, then
     * EXPIRED, else ACTIVATED. A null expirationDate never expires.
     */
    public void updateStatus() {
        VolumeBucketStatus oldStatus = status;
        Runnable computeStatus = ()->{

            Date now = new Date();

            if (status == VolumeBucketStatus.OBSOLETE) {
                if (now.before(obsoletionDate))
                    status = null;
                else
                    return;
            }

            if (getConsumedTokens() >= getMaximumTokens()) {
                status = VolumeBucketStatus.DEPLETED;
                return;
            }

            if (expirationDate != null && now.after(expirationDate)) {
                status = VolumeBucketStatus.EXPIRED;
                return;
            }

            status = VolumeBucketStatus.ACTIVATED;
        };

        computeStatus.run();

        // The listener fires on every call, even when the status did not change, so it must
        // compare the old status itself.
        if (statusChangeLsr != null)
            statusChangeLsr.accept(oldStatus, this);
    }

    public void addStatusChangeLsr(BiConsumer<VolumeBucketStatus, Bucket> lsr) {
        statusChangeLsr = lsr;
    }

    /**
     * CALENDAR_DAY starts from the current moment, with the time of day kept, and moves it to the
     * recurrence's month and day of this year, pushing it one year ahead if that falls before the
     * base. EVERY_X adds the period, using the recurrence's Calendar field, to the base date. Any
     * other type returns null.
     */
    private static Date calculateRenewalDate(Recurrence recurrence, Date baseDate) {
        Date expDate = null;
        Calendar calendar = Calendar.getInstance(Locale.getDefault());

        switch (recurrence.getType()) {
            case CALENDAR_DAY:
                calendar.set(Calendar.MONTH, recurrence.getMonth());
                calendar.set(Calendar.DAY_OF_MONTH, recurrence.getDay());
                expDate = calendar.getTime();
                if (expDate.before(baseDate)) {
                    calendar.add(Calendar.YEAR, 1);
                    expDate = calendar.getTime();
                }
                break;
            case EVERY_X:
                calendar.setTime(baseDate);
                calendar.add(recurrence.getPeriodType(), recurrence.getPeriod());
                expDate = calendar.getTime();
                break;
        }

        return expDate;
    }

    /**
     * Gives each Date field its own copy, so changing the clone's dates does not change this
     * bucket; activationDate is cloned without a null check, so it must be set.
     */
    public Object clone() {
        try {
            Bucket ret = (Bucket) super.clone();

            ret.activationDate = (Date) activationDate.clone();
            ret.obsoletionDate = obsoletionDate != null ? (Date) obsoletionDate.clone() : null;
            ret.renewalDate = renewalDate != null ? (Date) renewalDate.clone() : null;
            ret.expirationDate = expirationDate != null ? (Date) expirationDate.clone() : null;

            ret.status = status;
            ret.featureType = featureType;
            ret.priority = priority;
            ret.consumedTokens = consumedTokens;
            ret.maximumTokens = maximumTokens;
            ret.volumeLicenseUuid = volumeLicenseUuid;
            ret.fileName = fileName;

            return ret;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
