/*
 * VolumeBucketsPack treats only ACTIVATED buckets as active.
 */
package scancommon.licensing.volumelic;

public enum VolumeBucketStatus {
    ACTIVATED, DEPLETED, EXPIRED, OBSOLETE
}
