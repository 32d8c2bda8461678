/*
 * An immutable record of one volume licence, set in the constructor and read through getters. Its
 * uuid is the key that VolumeBucketsPack uses for the consumptions it records.
 */
package scancommon.licensing.volumelic;

import java.util.Date;

/**
 * A volume licence: a number of tokens of one feature, usable until it expires or is obsolete.
 */
public class VolumeLicense {

    private final String uuid;
    private final FeatureType featureType;
    /**
     * The total number of tokens, held as a long, counted for featureType.
     */
    private final long numberOfTokens;
    private final int consumptionPriority;
    private final Date expirationDate;
    private final Date obsoleteDate;

    /**
     * The constructor checks nothing, so the token count may be negative and the dates may be
     * null.
     */
    public VolumeLicense(String uuid, FeatureType featureType, long numberOfTokens, int consumptionPriority, Date expirationDate,
            Date obsoleteDate) {
        this.uuid = uuid;
        this.featureType = featureType;
        this.numberOfTokens = numberOfTokens;
        this.consumptionPriority = consumptionPriority;
        this.expirationDate = expirationDate;
        this.obsoleteDate = obsoleteDate;
    }

    public String getUuid() {
        return uuid;
    }

    public FeatureType getFeatureType() {
        return featureType;
    }

    public long getNumberOfTokens() {
        return numberOfTokens;
    }

    public int getConsumptionPriority() {
        return consumptionPriority;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public Date getObsoleteDate() {
        return obsoleteDate;
    }

}
