/*
 * Tracks token consumption for a pack of volume-license buckets, with one service per pack
 * registered in a static map under every system license key of that pack so get can find it from a
 * license. A single daemon scheduler thread saves and consolidates the pack each minute and renews
 * buckets each day, while callers consume tokens under the instance lock. Per-feature limits and
 * consumption are mirrored locally and overwritten from the pack by updateConsumptions after each
 * scheduled step. The static persistence handler is told about consolidation, renewal and newly
 * expired buckets, and terminateAll stops every scheduler and saves unsaved packs.
 */
package scanserver.licensing;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

import scancommon.licensing.License;
import scancommon.licensing.LicenseAttribute;
import scancommon.licensing.volumelic.FeatureType;
import scancommon.licensing.volumelic.VolumeBucketStatus;

import scanserver.licensing.volumelic.Bucket;

public class TokenService {
    private static final Logger LOG = LogManager.getLogger(TokenService.class);
    private final short minutePeriod = 1;
    private final TimeUnit minuteTimeUnit = TimeUnit.MINUTES;
    private final short calendarPeriod = 1;
    private final TimeUnit calendarTimeUnit = TimeUnit.DAYS;
    /**
     * Maps each system license key to its service; several keys can point to the same instance, so
     * terminateAll deduplicates the values.
     */
    private static final Map<String, TokenService> SERVICES = new HashMap<>();
    /**
     * Handler informed on bucket consolidation, renewal and expiration;
     * it can be replaced through {@link #registerPersistenceHandler(ILicensePersistenceHandler)}.
     * */
    private static ILicensePersistenceHandler persistenceHandler = new ILicensePersistenceHandler.DefaultLicensePersistenceHandler();

    private final VolumeBucketsPack pack;
    private final ScheduledExecutorService scheduler;
    /**
     * Sum of the maximum tokens of the active buckets for each feature, rebuilt by
     * updateConsumptions.
     */
    private final Map<FeatureType, Long> maxTokensByFeature;
    /**
     * One counter per FeatureType, created in the constructor; the map is unmodifiable but its
     * counters are changed by consume and updateConsumptions.
     */
    private final Map<FeatureType, AtomicLong> consumedByFeature;
    /**
     * Set by consume and cleared only after a successful scheduled save; terminateAll writes the
     * pack only while it is set.
     */
    private boolean dirty = false;

    /*pp*/TokenService(final VolumeBucketsPack pack) throws LicenseException {
        super();
        // Checked first because the constructor calls the handler right away, and
        // registerPersistenceHandler can store null.
        if(persistenceHandler == null) {
            final String clString = ILicensePersistenceHandler.class.getName();
            throw new IllegalStateException(STRINGS[11] + clString);
        }
        // A key already held by another service makes construction fail with a LicenseException
        // naming that license's serial.
        for(final String key : pack.systemLicenseKeys()) {
            if(SERVICES.containsKey(key)) {
                final String serial = (String) LicensingBackend.l(key).getAttribute(LicenseAttribute.LICENSE_SERIAL);
                throw new LicenseException(String.format(STRINGS[0], serial));
            }
            SERVICES.put(key, this);
        }
        // Runs before updateConsumptions so the handler can fill the pack's system consumptions
        // that the totals are read from; the default handler records each active bucket's consumed
        // tokens here.
        persistenceHandler.consolidateBuckets(pack);
        this.pack = pack;
        final Map<FeatureType, AtomicLong> consumedByFeature = new HashMap<>((int)(FeatureType.values().length / 0.75));
        this.maxTokensByFeature = new HashMap<>(consumedByFeature.size());
        for(FeatureType e : FeatureType.values()) {
            // Every feature starts at zero so the lookups in consume and consumedTokens always
            // find a counter.
            consumedByFeature.put(e, new AtomicLong(0));
        }
        this.consumedByFeature = Collections.unmodifiableMap(consumedByFeature);
        this.updateConsumptions();
        // One thread runs both periodic tasks, so a minute task and a day task never overlap;
        // daemon threads do not keep the JVM alive.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).setNameFormat(STRINGS[13]).build());
        this.setupScheduledTasks();
        //Report buckets that have just become expired to the persistence handler
        final BiConsumer<VolumeBucketStatus,Bucket> onExpiration = (final VolumeBucketStatus s, final Bucket b) ->{
            final VolumeBucketStatus st = b.getStatus();

            // Reports only when the bucket is now EXPIRED and its status differs from the one
            // passed to the listener, so a bucket that was already expired is not reported again.
            if(st == VolumeBucketStatus.EXPIRED && s != st) {
                persistenceHandler.addExpiredBucketStats(Collections.singleton(b));
            }
        };
        // Listeners go on every bucket, not only active ones, so the status updates of the minute
        // task can trigger them.
        pack.getAllBuckets().forEach(b ->{
            b.addStatusChangeLsr(onExpiration);
        });
    }

    void setupScheduledTasks() {
        //1.Consolidate bucket pack
        //and resync your local mirrors
        //NB: saving the pack is done while holding this instance's lock
        //This is triggered each minute
        scheduler.scheduleAtFixedRate(() ->{
            LOG.trace(STRINGS[7]);
            // Holding the instance lock keeps consumeUsedTokens from changing consumption while
            // the pack is written.
            synchronized(this) {
                try {
                    pack.savePack();
                    // Cleared only after the save succeeds; after an IOException the flag stays
                    // set so terminateAll tries the save again.
                    dirty = false;
                } catch (IOException e) {
                    final File bucketsPack = pack.getBucketsPack();
                    LOG.error(STRINGS[6] + bucketsPack, e);
                }
            }
            persistenceHandler.consolidateBuckets(pack);
            // Status updates here can fire the expiration listener added in the constructor.
            pack.getAllBuckets().forEach(Bucket::updateStatus);
            this.updateConsumptions();
        },  minutePeriod, minutePeriod, minuteTimeUnit);

        //This is triggered once a day
        scheduler.scheduleAtFixedRate(() ->{
            LOG.info(STRINGS[5]);
            // The handler is told before the pack renews its buckets; with an initial delay of
            // zero this task also runs once as soon as the scheduler starts.
            persistenceHandler.renewBuckets(pack);
            pack.checkAndRenewBuckets();
            //Resync local mirrors.
            this.updateConsumptions();
        },  0L, calendarPeriod, calendarTimeUnit);
    }

    /**
     * Looks the service up by the license's key attribute and throws a RuntimeException naming the
     * serial when no service holds that key.
     */
    public static TokenService get(final License valid) {
        final String licKey = (String) valid.getAttribute(LicenseAttribute.LICENSE_KEY);
        if(!SERVICES.containsKey(licKey)) {
            final Object serial = valid.getAttribute(LicenseAttribute.LICENSE_SERIAL);
            throw new RuntimeException(String.format(STRINGS[1], serial));
        }
        return SERVICES.get(licKey);
    }

    /**
     * Returns a copy of the bucket with the given {@code bucketid}
     * @return a view of the requested bucket state
     * */
    public Bucket getBucketView(final String bucketid) {
        return (Bucket) this.pack.getBucket(bucketid).clone();
    }

    /**
     * Registers the consumption of {@code iNumTokens} tokens for {@code type}
     * with the token manager
     * */
    public void consumeUsedTokens(final long iNumTokens, final FeatureType type) {
        // Uses the lock the minute task holds while saving, so the counter, the pack and dirty
        // change together between saves.
        synchronized(this) {
            this.consume(iNumTokens, type);
        }
        LOG.debug(String.format(STRINGS[3], iNumTokens, type.name()));
    }

    /**
     * Calculates the number of tokens the bucket with given {@code bucketUuid} has consumed
     * @return number of tokens consumed  by bucket with {@code bucketUuid}
     * */
    public long consumedTokens(final String bucketUuid) {
        return pack.getBucket(bucketUuid).getConsumedTokens();
    }

    /**
     * Calculates number of tokens consumed  by {@code licType} overall
     */
    public long consumedTokens(final FeatureType licType) {
        // Reads the local mirror, which consume raises at once and updateConsumptions overwrites
        // from the pack totals.
        return this.consumedByFeature.get(licType).get();
    }

    /**
     * Calculates number of tokens remaining for {@code licType}
     */
    public long remainingTokens(final FeatureType licType) {
        // For example a limit of 100 with 40 consumed leaves 60; the result is negative once
        // consumption has passed the limit.
        return this.maxTokensByFeature.get(licType) - this.consumedTokens(licType);
    }

    public void assertTokenAvailability(final FeatureType licType, final long iNumTokens) throws LicenseException {
        long tokensRemaining = remainingTokens(licType);
        // With 60 remaining, asking for 60 passes and asking for 61 throws.
        if(tokensRemaining < iNumTokens) {
            throw new LicenseException(String.format(STRINGS[8], iNumTokens, licType.name()));
        }
    }

    private void consume(final long iNumTokens, final FeatureType type) {
        // The sign is dropped, so consuming -5 counts the same as 5; the local counter and the
        // pack get the same amount.
        long abs = Math.abs(iNumTokens);
        this.consumedByFeature.get(type).addAndGet(abs);
        pack.consumeTokens(abs, type);
        dirty = true;
    }

    /**
     * Resync local cache variables from pack instance
     * */
    void updateConsumptions() {
        LOG.trace(STRINGS[9]);
        final FeatureType[] values = FeatureType.values();
        for(FeatureType t : values) {
            // Reset first so a feature with no active bucket ends at zero instead of keeping an
            // old limit.
            maxTokensByFeature.put(t, 0L);
        }
        pack.getActiveBuckets().forEach(b -> {
            // Limits of active buckets of the same feature add up, for example 100 and 50 give
            // 150; addExact throws ArithmeticException on long overflow.
            maxTokensByFeature.merge(b.getFeatureType(), b.getMaximumTokens(), Math::addExact);
        });
        final Map<FeatureType, Long> totals = pack.systemTotalConsumptions(true);
        // Only features present in the returned totals are overwritten; the others keep their
        // current counter value.
        totals.forEach((k,v) ->{
            this.consumedByFeature.get(k).set(v);
        });
    }

    /**
     * Replaces the persistence handler used by the token services
     * */
    public static void registerPersistenceHandler(final ILicensePersistenceHandler cptr) {
        // Affects services built afterwards and every later call from existing ones, since all
        // read this one static field.
        TokenService.persistenceHandler = cptr;
    }

    public static boolean servicesAreLoaded() {
        return !SERVICES.isEmpty();
    }

    /**
     * Shuts down the scheduler of every service, waits up to 30 seconds for
     * pending tasks and saves bucket packs with unsaved consumption
     */
    public static void terminateAll() {
        LOG.info(String.format(STRINGS[2], TokenService.class.getName()));
        final Short timeout = 30;
        // Copied into a set so a service registered under several keys is stopped and saved once.
        final Set<TokenService> computed = new HashSet<>(SERVICES.values());
        for(final TokenService t : computed) {
            synchronized(t) {
                t.scheduler.shutdown();
                LOG.info(String.format(STRINGS[12], timeout));
                try {
                    // Waits at most 30 seconds; after an interrupt or a timeout the save below
                    // still runs.
                    t.scheduler.awaitTermination(Short.toUnsignedLong(timeout), TimeUnit.SECONDS);
                }catch(InterruptedException ie) {
                    LOG.warn(STRINGS[4], ie);
                }
                try {
                    // Skips the write when nothing was consumed since the last successful save.
                    if(t.dirty) {
                        t.pack.savePack();
                    }
                } catch (IOException e) {
                    LOG.warn(String.format(STRINGS[10], t.pack.getBucketsPack().getName()));
                }
            }
        }
    }

    static {
        // Fills STRINGS, which the log messages and exception texts above read by index, from two
        // encoded sources.
        final String[] decoded = new String[14];
        int count = 0;
        //Two encoded sources, each a run of chunks prefixed by their length
        final String[] sources = {"", ""};
        // Length of the first chunk of each source; later chunk lengths are read from the
        // character just after the previous chunk.
        final char[] firstChunkLengths = {'[', 'J'};
        for(int part = 0; part < sources.length; part++) {
            final String source = sources[part];
            int chunkLength = firstChunkLengths[part];
            int start = 0;
            while(true) {
                final char[] chars = source.substring(start, start + chunkLength).toCharArray();
                for(int i = 0; i < chars.length; i++) {
                    final int key;
                    // Each character is XORed with one of seven key values chosen by its position
                    // in the chunk, and the cycle restarts with each chunk.
                    switch(i % 7) {
                        case 0:
                            key = 118;
                            break;
                        case 1:
                            key = 4;
                            break;
                        case 2:
                            key = 6;
                            break;
                        case 3:
                            key = 124;
                            break;
                        case 4:
                            key = 121;
                            break;
                        case 5:
                            key = 88;
                            break;
                        default:
                            key = 5;
                            break;
                    }
                    chars[i] = (char) (chars[i] ^ key);
                }
                decoded[count++] = new String(chars).intern();
                start += chunkLength;
                if(start >= source.length()) {
                    break;
                }
                // The character after a chunk gives the next chunk's length and is then skipped;
                // the loop ends once the position reaches the end of the source.
                chunkLength = source.charAt(start);
                start++;
            }
        }
        // Assigned once in this static initializer, so the final field is set before any
        // constructor or static method of the class reads it.
        STRINGS = decoded;
    }
    private static final String[] STRINGS;
}
