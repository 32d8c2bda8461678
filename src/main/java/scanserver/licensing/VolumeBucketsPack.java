/*
 * Keeps the given buckets by reference and starts with an empty consumption map for callers to
 * fill.
 */
package scanserver.licensing;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.stream.Collectors;

import scanclient.util.Pair;

import scancommon.licensing.volumelic.VolumeBucketStatus;

import scanserver.licensing.volumelic.Bucket;

/**
 * The buckets of a system's volume licences, and the consumptions recorded for them by volume
 * licence uuid.
 */
public class VolumeBucketsPack {

    private final Collection<Bucket> buckets;
    private final Map<String, Pair<Long, Long>> systemConsumptions = new HashMap<>();

    public VolumeBucketsPack(Collection<Bucket> buckets) {
        this.buckets = buckets;
    }

    public List<Bucket> getActiveBuckets() {
        // Filters on every call, so later changes to the held collection show up; each call
        // returns a new list.
        return buckets.stream().filter(b -> b.getStatus() == VolumeBucketStatus.ACTIVATED).collect(Collectors.toList());
    }

    public Map<String, Pair<Long, Long>> getSystemConsumptions() {
        // The map itself is returned, not a copy, so entries callers add are kept here.
        return systemConsumptions;
    }

}
