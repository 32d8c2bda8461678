/*
 * Tracks licensed client sessions as records in a shared cache, keyed by a per-uuid prefix plus
 * the session id, and enforces a maximum session count and a per-IP instance allowance. Session
 * starts run their limit check and insert under a distributed lock, while pings and ends work on
 * the cache directly. A shared atomic counter holds an estimate of the session count: increments
 * and decrements are queued on ioExecutor, and updateEffectiveSessionCount rebuilds it by scanning
 * the cache when it reaches the limit or turns negative. Once expiresOn has passed, starts and
 * pings are refused.
 */
package pelsatec.licensing.model;

import java.io.Serializable;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.cache.Cache;
import javax.cache.event.CacheEntryEvent;
import javax.cache.event.CacheEntryExpiredListener;
import javax.cache.event.CacheEntryListenerException;
import javax.cache.event.CacheEntryRemovedListener;
import javax.cache.event.EventType;

import org.apache.ignite.IgniteAtomicLong;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import pelsatec.licensing.SessionPacket;

public class SessionKeeper implements ISessionKeeper {

    /**
     * Null means the keeper never expires; isExpired gates sessionStart and sessionPing on it.
     */
    private final Date expiresOn;
    Logger logger = LogManager.getLogger(SessionKeeper.class);
    private final int maxAllowedInstancesPerSession;
    private final int maxAllowedSessions;
    /**
     * Each supplier is called again on every use rather than cached, and the constructor calls
     * each once up front so that an inaccessible cache, lock or counter fails at construction.
     */
    final Supplier<Cache<String, Object>> sessionRecordCache;
    final Supplier<Lock> lock;
    final String CACHEKEYPREFIX_SESSID;
    final String uuid;
    /**
     * Estimated session count shared through the counter; because updates run asynchronously on
     * ioExecutor it can lag the cache until the next recount overwrites it.
     */
    private Supplier<IgniteAtomicLong> sessionCountGuess;
    /**
     * Time of the last recount, starting at construction; needsUpdateSessionCount compares against
     * it.
     */
    private AtomicLong lastUpdateTS = new AtomicLong(Instant.now().toEpochMilli());

    final Object sessionStartSem = new Object();

    final Map<String, Object> waitingObjects = Collections.synchronizedMap(new LinkedHashMap<>());

    final ScheduledExecutorService ioExecutor;

    public SessionKeeper(
        String uuid,
        Supplier<Cache<String, Object>> sessionRecordCache,
        Supplier<Lock> distributedLock,
        Supplier<IgniteAtomicLong> sessionCountGuess,
        Date expiresOn,
        int maxAllowedSessions,
        int maxAllowedInstancesPerSession,
        ScheduledExecutorService ioExecutor)
    {
        this.uuid = uuid;
        this.sessionRecordCache = sessionRecordCache;
        this.sessionCountGuess = sessionCountGuess;
        this.maxAllowedSessions = maxAllowedSessions;
        this.lock = distributedLock;
        this.expiresOn = expiresOn;
        // Values of 1 or less, such as 0 or -3, become 1, which makes updateEffectiveSessionCount
        // count every session separately.
        this.maxAllowedInstancesPerSession = maxAllowedInstancesPerSession <= 1 ? 1 : maxAllowedInstancesPerSession;
        this.ioExecutor = ioExecutor;
        // With uuid "u1" the prefix is "u1/sess-id/"; a null uuid leaves keys as bare session ids
        // and turns off prefix filtering in the scans.
        CACHEKEYPREFIX_SESSID = uuid == null ? null : String.format("%s/sess-id/", uuid);

        // Test for accessibility by fetching from caches
        sessionRecordCache.get();
        distributedLock.get();
        sessionCountGuess.get();
    }

    public int getSessionCount()
    {
        // Reads the estimate, not the cache, so pending executor updates are not reflected.
        long count = sessionCountGuess.get().get();
        if (count > Integer.MAX_VALUE) {
            throw new IllegalStateException("Session count is larger than Integer MAX value, something is wrong");
        }
        return (int) count;
    }

    public boolean needsUpdateSessionCount()
    {
        // toMinutes truncates, so this is true only after two whole minutes: 119 s gives 1 and
        // false, while 120 s gives 2 and true.
        return Duration.ofMillis(Instant.now().toEpochMilli() - lastUpdateTS.get()).toMinutes() > 1;
    }

    /**
     * Scans every cache entry with this prefix and stores the result in the shared counter. When
     * several instances are allowed, an IP's first session counts, its further sessions up to the
     * allowance are free, and each one beyond it counts. With an allowance of 2 and three sessions
     * from one IP, the sessions count as 1, 0 and 1, for a total of 2. Returns sessions per IP,
     * which is empty when the allowance is 1.
     */
    public Map<String, Integer> updateEffectiveSessionCount()
    {
        logger.trace("Updating effective session count");
        Map<String, Integer> ipCounts = new HashMap<>();
        int totalCount = 0;
        for (Iterator<Cache.Entry<String, Object>> it = sessionRecordCache.get().iterator(); it.hasNext(); ) {
            Cache.Entry<String, Object> entry = it.next();

            String key = entry.getKey();
            // Entries under another uuid's prefix share the cache but are not this keeper's
            // sessions.
            if (CACHEKEYPREFIX_SESSID != null && !key.startsWith(CACHEKEYPREFIX_SESSID)) {
                continue;
            }

            if (maxAllowedInstancesPerSession == 1) {
                // No need to check for instances, every session is unique
                ++totalCount;
                continue;
            }

            // There may be multiple sessions with the same IP.
            // Count those only once
            SessionRecord record = (SessionRecord) entry.getValue();
            Integer ipCount = 1;
            // putIfAbsent returns null the first time an IP is seen, leaving its count at 1; later
            // sightings add one to the stored count.
            if (ipCounts.putIfAbsent(record.ipAddr, ipCount) != null) {
                ipCount = ipCounts.get(record.ipAddr) + 1;
                ipCounts.put(record.ipAddr, ipCount);
            }
            if (ipCount > maxAllowedInstancesPerSession || ipCount == 1) {
                // The first session of an IP is counted; further sessions of that IP
                // are counted only once the IP exceeds the allowed instances
                ++totalCount;
            }
        }
        sessionCountGuess.get().getAndSet(totalCount);
        lastUpdateTS.set(Instant.now().toEpochMilli());
        return ipCounts;
    }

    /**
     * Counts the raw number of prefixed entries, without per-IP grouping, and leaves the shared
     * counter untouched.
     */
    public int getActualSessionCount()
    {
        int totalCount = 0;
        for (Iterator<Cache.Entry<String, Object>> it = sessionRecordCache.get().iterator(); it.hasNext(); ) {
            Cache.Entry<String, Object> entry = it.next();

            String key = entry.getKey();
            if (CACHEKEYPREFIX_SESSID != null && !key.startsWith(CACHEKEYPREFIX_SESSID)) {
                continue;
            }

            ++totalCount;
        }
        return totalCount;
    }

    @Override
    public boolean sessionStart(SessionPacket sessionPacket)
    {
        // True only when a new record was actually inserted.
        return sessionStartInternal(sessionPacket, null).isPresent();
    }

    private Optional<SessionRecord> sessionStartInternal(SessionPacket sessionPacket, String abortId)
    {
        // Refuses without taking the lock.
        if (isExpired()) {
            return Optional.empty();
        }

        // Callers that share this lock run the limit check and the insert one at a time;
        // doWithLock throws CacheException if the lock cannot be acquired.
        return CacheUtils.doWithLock(lock.get(), () -> {
            // The estimate may be too high because of stale increments, so reaching the limit
            // triggers a full recount before refusing.
            if (sessionCountGuess.get().get() >= this.maxAllowedSessions) {
                // Maybe count is over-estimated. Revise it
                var ipCounts = updateEffectiveSessionCount();
                if (sessionCountGuess.get().get() >= this.maxAllowedSessions) {
                    // At the limit, a start is still allowed from an IP that already has sessions
                    // below its allowance. With an allowance of 3, an IP holding 2 sessions gets
                    // in, while one holding 3 is refused. A new IP is always refused at this
                    // point, as is every IP when the allowance is 1, because the map is then
                    // empty.
                    if (!ipCounts.containsKey(sessionPacket.ipAddr)
                        || ipCounts.get(sessionPacket.ipAddr) >= maxAllowedInstancesPerSession)
                    {
                        logger.warn("Max session limit of {} reached, cannot start new session", maxAllowedSessions);
                        return Optional.empty();
                    }
                }
            }

            String sessIdCacheKey = cacheKeySessId(sessionPacket.sessId);
            SessionRecord sessionRecord = new SessionRecord(sessionPacket.sessId, sessionPacket.ipAddr, abortId);
            // putIfAbsent keeps a duplicate session id from overwriting the existing record.
            if (sessionRecordCache.get().putIfAbsent(sessIdCacheKey, sessionRecord)) {
                // This value is only for the log; the real increment is queued and may land after
                // the lock is released.
                long sessionCount = sessionCountGuess.get().get() + 1;
                ioExecutor.submit(() -> sessionCountGuess.get().incrementAndGet());
                logger.debug(
                    "Inserted sessionId={}, uuid={}, userIp={}, currentCount={}",
                    sessionPacket.sessId,
                    uuid,
                    sessionPacket.ipAddr,
                    sessionCount);
                return Optional.of(sessionRecord);
            } else {
                logger.warn("Received sessionStart for existing sessionId={}, uuid={}, userIp={}",
                    sessionPacket.sessId,
                    uuid,
                    sessionPacket.ipAddr);
                return Optional.empty();
            }
        });
    }

    @Override
    public boolean sessionPing(SessionPacket sessionPacket)
    {
        if (isExpired()) {
            return false;
        }
        String sessIdCacheKey = cacheKeySessId(sessionPacket.sessId);
        // Pings take no lock, so the entry can disappear between this get and the replace below.
        SessionRecord sessionRecord = (SessionRecord) sessionRecordCache.get().get(sessIdCacheKey);
        if (sessionRecord != null) {
            sessionRecord.ipAddr = sessionPacket.ipAddr;
            sessionRecord.lastUpdate = System.currentTimeMillis();
            // getAndReplace writes only if the key is still present and returns null when it is
            // not; this is how a session removed in the meantime is detected.
            sessionRecord = (SessionRecord) sessionRecordCache.get().getAndReplace(sessIdCacheKey, sessionRecord);
            if (sessionRecord != null) {
                logger.debug("Received sessionPing request with sessionId={}, uuid={}, userIp={}",
                    sessionPacket.sessId,
                    uuid,
                    sessionPacket.ipAddr
                );
                return true;
            } else {
                logger.warn("Received sessionPing request but session just got removed, sessionId={}, uuid={}, userIp={}",
                    sessionPacket.sessId,
                    uuid,
                    sessionPacket.ipAddr
                );
                return false;
            }
        } else {
            logger.warn("Received sessionPing request for unknown sessionId={}, uuid={}, userIp={}",
                sessionPacket.sessId,
                uuid,
                sessionPacket.ipAddr
            );
            return false;
        }
    }

    @Override
    public boolean sessionEnd(SessionPacket sessionPacket)
    {
        // Ends are not checked against expiry and take no lock.
        boolean removed = sessionRecordCache.get().remove(cacheKeySessId(sessionPacket.sessId));
        if (removed) {
            // The decrement runs off the caller's thread. A negative result means the estimate
            // drifted, so a full recount corrects it.
            ioExecutor.submit(() -> {
                // Decrement and get
                long count = sessionCountGuess.get().decrementAndGet();
                if (count < 0) {
                    // A negative count is wrong, so update the actual count immediately
                    updateEffectiveSessionCount();
                }
            });
            logger.debug("Deleted sessionId={}, uuid={}, userIp={}", sessionPacket.sessId, uuid, sessionPacket.ipAddr);
            return true;
        } else {
            logger.warn("Received sessionEnd request for unknown sessionId={}, uuid={}, userIp={}", sessionPacket.sessId, uuid, sessionPacket.ipAddr);
            return false;
        }
    }

    public boolean sessionStartBlocking(SessionPacket sessionPacket, String abortId) throws InterruptedException
    {
        throw new UnsupportedOperationException("Method not yet supported");
    }

    public boolean sessionStartAbort(String abortId)
    {
        throw new UnsupportedOperationException("Method not yet supported");
    }

    void sessionRemovedOrExpiredFromCache(Iterable<CacheEntryEvent<? extends String, ?>> cacheEntryEvents)
    {
        throw new UnsupportedOperationException("Method not yet supported");
    }

    /**
     * Under the lock, removes every entry in the cache, including keys under other prefixes, and
     * resets the estimate to zero.
     */
    public void removeAllSessions()
    {
        CacheUtils.doWithLock(lock.get(), () -> {
            sessionRecordCache.get().removeAll();
            sessionCountGuess.get().getAndSet(0);
            return 0;
        });
    }

    public void destroy()
    {
        sessionRecordCache.get().clear();
    }

    protected String cacheKeySessId(String sessId)
    {
        // With uuid "u1" and sessId "s9", the key is "u1/sess-id/s9".
        return CACHEKEYPREFIX_SESSID == null ? sessId : (CACHEKEYPREFIX_SESSID + sessId);
    }

    private boolean isExpired()
    {
        // Uses a strict after, so at exactly expiresOn the keeper still counts as valid.
        return this.expiresOn != null && (new Date()).after(expiresOn);
    }

    private void handleSessionEvent(CacheEntryEvent event)
    {
        if (event.getEventType() == EventType.EXPIRED) {
            SessionRecord sessionRecord = (SessionRecord) event.getValue();
            logger.debug("Expired sessionId={}, uuid={}, userIp={}", sessionRecord.sessionId, uuid, sessionRecord.ipAddr);
        }
        synchronized (waitingObjects) {
            if (waitingObjects.values().iterator().hasNext()) {
                Object sem;
                try {
                    sem = waitingObjects.values().iterator().next();
                    synchronized (sem) {
                        sem.notify();
                    }
                } catch (NoSuchElementException | ConcurrentModificationException e) {
                    // Someone had interfered with our queue. This is okay, so just pass.
                }
            }
        }
    }

    /**
     * Passes both removal and expiry batches to the same consumer, which must be assigned before
     * the listener is registered.
     */
    public static class RemovedOrExpiredListener
        implements CacheEntryRemovedListener<String, Object>, CacheEntryExpiredListener<String, Object>
    {

        Consumer<Iterable<CacheEntryEvent<? extends String, ?>>> consumer;

        @Override
        public void onRemoved(Iterable<CacheEntryEvent<? extends String, ?>> cacheEntryEvents) throws CacheEntryListenerException
        {
            consumer.accept(cacheEntryEvents);
        }

        @Override
        public void onExpired(Iterable<CacheEntryEvent<? extends String, ?>> cacheEntryEvents) throws CacheEntryListenerException
        {
            consumer.accept(cacheEntryEvents);
        }

    }

    /**
     * Value stored under each session key, serializable so it can be kept in the cache. ipAddr and
     * lastUpdate change on every ping, while sessionId and startedAt stay fixed.
     */
    private static class SessionRecord implements Serializable {

        private static final long serialVersionUID = 3242348073048L;

        private final String sessionId;
        private final long startedAt;
        private String ipAddr;
        private String abortId;
        private long lastUpdate;

        /**
         * lastUpdate starts equal to startedAt.
         */
        private SessionRecord(String sessionId, String ipAddr, String abortId)
        {
            this.sessionId = sessionId;
            this.ipAddr = ipAddr;
            this.abortId = abortId;
            startedAt = System.currentTimeMillis();
            lastUpdate = startedAt;
        }

    }

}
