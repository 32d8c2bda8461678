/*
 * Checks which buckets DefaultLicensePersistenceHandler records in a VolumeBucketsPack when
 * renewing and when consolidating, and the pair of numbers it stores per licence uuid. A bucket
 * with all 10 tokens consumed is left out both times. The second number is 0 after renewal and the
 * consumed tokens after consolidation.
 */
package scanserver.licensing;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import scanclient.util.Pair;
import scancommon.licensing.volumelic.FeatureType;
import scancommon.licensing.volumelic.VolumeLicense;
import scanserver.licensing.ILicensePersistenceHandler.DefaultLicensePersistenceHandler;
import scanserver.licensing.volumelic.Bucket;

class DefaultLicensePersistenceHandlerTest {

    /**
     * Ten-token OCR licence with no expiry whose obsolete date is a day ahead, with the given
     * tokens already consumed; consuming 10 depletes it.
     */
    static Bucket bucket(String uuid, long consumed) {
        Date obs = new Date(System.currentTimeMillis() + 86_400_000L);
        Bucket b = new Bucket(new VolumeLicense(uuid, FeatureType.OCR, 10, 1, null, obs), "f", new Date());
        b.consumeTokens(consumed);
        return b;
    }

    /**
     * Copies each uuid's Pair into a sorted map of two-element lists, so it compares with Map.of.
     */
    static Map<String, List<Long>> recorded(VolumeBucketsPack pack) {
        Map<String, List<Long>> m = new TreeMap<>();
        for (Map.Entry<String, Pair<Long, Long>> e : pack.getSystemConsumptions().entrySet())
            m.put(e.getKey(), List.of(e.getValue().getFirst(), e.getValue().getSecond()));
        return m;
    }

    @Test
    void renewAndConsolidateRecordActiveBuckets() {
        List<Bucket> buckets = List.of(bucket("a", 3), bucket("full", 10), bucket("b", 4));
        DefaultLicensePersistenceHandler h = new DefaultLicensePersistenceHandler();

        VolumeBucketsPack renew = new VolumeBucketsPack(buckets);
        h.renewBuckets(renew);
        // The first number, 0 for a and 1 for b, is the same in both packs. The second is 0 here
        // and the consumed 3 and 4 after consolidation.
        assertEquals(Map.of("a", List.of(0L, 0L), "b", List.of(1L, 0L)), recorded(renew));

        VolumeBucketsPack consolidate = new VolumeBucketsPack(buckets);
        h.consolidateBuckets(consolidate);
        assertEquals(Map.of("a", List.of(0L, 3L), "b", List.of(1L, 4L)), recorded(consolidate));
    }
}
