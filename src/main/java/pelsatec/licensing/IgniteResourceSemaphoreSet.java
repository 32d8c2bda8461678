package pelsatec.licensing;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.apache.ignite.IgniteInterruptedException;
import org.apache.ignite.IgniteSemaphore;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scancommon.licensing.ResourceSemaphore;

/**
 * Resource semaphore implementation using Ignite.
 * 
 */
public class IgniteResourceSemaphoreSet extends ResourceSemaphore implements Closeable {
    private static final Logger logger = LogManager.getLogger(IgniteResourceSemaphoreSet.class);

    /** Whether the semaphore names should be treated as RegEx patterns.<br>If false, the given name will be compared verbatim with the semaphore map keys. */
    private final boolean semaphoreNamesAsRegex;
    /** Cache to store the compiled RegEx patterns as they are requested. Used only if {@link #semaphoreNamesAsRegex semaphoreNamesAsRegex} is true. */
    private final Map<String, Pattern> regexCache = new HashMap<>();
    /** A {@link Map} to translate semaphore names to the actual {@link IgniteSemaphore semaphore objects}, implemented as a {@link Supplier} */
    private final Map<Object, Supplier<IgniteSemaphore>> semaphores;
    /** Executor service to schedule the release of permits when their lease ends */
    private final ScheduledExecutorService taskManager;
    /** The {@link Thread} currently waiting to acquire each permit */
    private final Map<String, Thread> acquisitionThreads = new ConcurrentHashMap<>();
    /** A {@link Future} per live license permit that will automatically release it when the lease period ends */
    private final Map<String, Future<?>> permitReleaseTasks = new ConcurrentHashMap<>();
    /** A {@link ReadWriteLock} to prevent {@link #semaphores} changing while being accessed */
    private ReadWriteLock licenseChangeLock;

    public IgniteResourceSemaphoreSet(ScheduledExecutorService taskManager, ReadWriteLock licenseChangeLock) {
        this(taskManager, false, licenseChangeLock);
    }

    public IgniteResourceSemaphoreSet(ScheduledExecutorService taskManager, boolean semaphoreNamesAsRegex, ReadWriteLock licenseChangeLock) {
        this.semaphoreNamesAsRegex = semaphoreNamesAsRegex;

        this.taskManager = taskManager;
        this.licenseChangeLock = licenseChangeLock;

        // In regex mode the keys are the Pattern objects held in regexCache. Pattern compares by
        // object identity, so a lookup by Pattern only succeeds with the instance cached under its
        // source string. Lookups by String are redirected to pattern matching here.
        semaphores = new HashMap<>() {
            @Override
            public boolean containsKey(Object key) {

                if (semaphoreNamesAsRegex) {
                    if (key instanceof Pattern) {
                        // A Pattern counts as present when its source string is cached, whichever
                        // Pattern instance is passed.
                        return regexCache.containsKey(((Pattern) key).pattern());
                    } else if (key instanceof String) {
                        // matches() requires the whole name to match, so pattern "scan-.*" accepts
                        // "scan-a" but not "x-scan-a".
                        return regexCache.values().stream().anyMatch(regex -> regex.matcher((String) key).matches());
                    }
                }
                return super.containsKey(key);
            }

            @Override
            public Supplier<IgniteSemaphore> get(Object key) {

                // When several patterns match the name, the one returned depends on HashMap
                // iteration order.
                if (key instanceof String && semaphoreNamesAsRegex) {
                    for (Object semaphoreNameRegex : keySet()) {
                        if (((Pattern) semaphoreNameRegex).matcher((String) key).matches()) {
                            return get(semaphoreNameRegex);
                        }
                    }

                    // No pattern matched. Callers run sanityCheck first, so get(...).get() is not
                    // reached with this null.
                    return null;
                }

                return super.get(key);
            }
        };
    }

    /**
     * Add an {@link IgniteSemaphore} to the resource set
     * 
     * @param semaphoreSupp A {@link Supplier} of the {@link IgniteSemaphore} instance we want to add
     */
    public void addSemaphore(Supplier<IgniteSemaphore> semaphoreSupp) {

        // The supplier is called once here only to learn the name. The supplier itself is what
        // gets stored and called again on every lookup.
        IgniteSemaphore semaphore = semaphoreSupp.get();

        if (semaphoreNamesAsRegex) {
            if (!regexCache.containsKey(semaphore.name())) {
                regexCache.put(semaphore.name(), Pattern.compile(semaphore.name()));
            } else if (semaphores.get(regexCache.get(semaphore.name())).get() != semaphore) {
                throw new IllegalStateException(String.format("Semaphore with key %s is already present", semaphore.name()));
            }
            // The cached Pattern instance must be the key, or later lookups by Pattern would miss
            // it.
            semaphores.put(regexCache.get(semaphore.name()), semaphoreSupp);

        } else {
            if (semaphores.containsKey(semaphore.name()) && semaphores.get(semaphore.name()).get() != semaphore) {
                throw new IllegalStateException(String.format("Semaphore with key %s is already present", semaphore.name()));
            }
            semaphores.put(semaphore.name(), semaphoreSupp);
        }
    }

    /**
     * Remove an {@link IgniteSemaphore} from the resource set
     * 
     * @param name The name/key of the semaphore to remove
     */
    public Optional<Supplier<IgniteSemaphore>> removeSemaphore(String name) {

        if (semaphoreNamesAsRegex) {
            if (!regexCache.containsKey(name)) {
                return Optional.empty();
            }
            // addSemaphore fills regexCache and the map together, so the removed pattern is the
            // map key that holds the supplier.
            return Optional.of(semaphores.remove(regexCache.remove(name)));
        }

        return Optional.ofNullable(semaphores.remove(name));
    }

    /**
     * Try to acquire a license
     * 
     * @param semaphoreName The name of the resource semaphore we want to acquire
     * @param permitUuid    The UUID of the permit
     * @param leaseTimeMs   The time in milliseconds the license is valid for. After that period expires it is invalidated.
     * @return true if a license was acquired, false otherwise.
     */
    public boolean tryAcquire(String semaphoreName, String permitUuid, int leaseTimeMs) {

        // Returns at once without waiting. The read lock keeps the semaphore set from changing
        // during the call.
        return mutexWrap(() -> 
        {
            sanityCheck(semaphoreName);

            IgniteSemaphore semaphore = semaphores.get(semaphoreName).get();

            // The monitor serializes this JVM's operations on one semaphore, so the duplicate
            // check and recording the lease happen together. It does not coordinate other cluster
            // nodes.
            synchronized (semaphore) {

                // One UUID can hold at most one permit. The check runs before acquiring, so a
                // duplicate never takes a permit.
                if (permitReleaseTasks.containsKey(permitUuid)) {
                    throw new IllegalStateException(String.format("Trying to acquire permit %s which is already acquired", permitUuid));
                }

                if (semaphore.tryAcquire()) {
                    // The stored Future is the record that this UUID holds a permit; release and
                    // renew depend on it.
                    permitReleaseTasks.put(permitUuid, scheduleLeaseTermination(semaphoreName, permitUuid, leaseTimeMs));

                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * Blocks until a permit is obtained or the thread is interrupted. The read lock is held for
     * the whole wait, so a writer on licenseChangeLock waits until this returns.
     */
    public void acquire(String semaphoreName, String permitUuid, int leaseTimeMs) throws IgniteInterruptedException 
    {
        mutexWrap(() -> 
        {
            sanityCheck(semaphoreName);

            IgniteSemaphore semaphore = semaphores.get(semaphoreName).get();

            synchronized (semaphore) {

                if (permitReleaseTasks.containsKey(permitUuid)) {
                    throw new IllegalStateException(String.format("Trying to acquire permit %s which is already acquired", permitUuid));
                }

                try {
                    Thread currentThread = Thread.currentThread();

                    // Registered so cancelAcquire can interrupt this thread.
                    acquisitionThreads.put(permitUuid, currentThread);

                    // Each round tries for up to 50 ms, then waits on the monitor for up to 50 ms.
                    // wait() gives up the monitor, so release, renew and cancelAcquire on this
                    // semaphore can run meanwhile, and it throws once the thread is interrupted.
                    while (!currentThread.isInterrupted() && !semaphore.tryAcquire(50L, TimeUnit.MILLISECONDS)) {
                        semaphore.wait(50L);
                    }

                    acquisitionThreads.remove(permitUuid);

                    permitReleaseTasks.put(permitUuid, scheduleLeaseTermination(semaphoreName, permitUuid, leaseTimeMs));

                } catch (IgniteInterruptedException | InterruptedException e) {

                    logger.warn("Permit acquisition was cancelled");

                    if (e instanceof InterruptedException) {
                        // Checked interrupts are rethrown as the unchecked Ignite type, the only
                        // one this method declares.
                        throw new IgniteInterruptedException((InterruptedException) e);
                    } else {
                        throw (IgniteInterruptedException) e;
                    }
                }
            }

            return null;
        });
    }

    /**
     * Interrupts the thread blocked in acquire for this UUID. Does nothing if no thread is
     * registered.
     */
    public void cancelAcquire(String semaphoreName, String permitUuid) {
        mutexWrap(() -> 
        {
            sanityCheck(semaphoreName);

            IgniteSemaphore semaphore = semaphores.get(semaphoreName).get();

            synchronized (semaphore) {
                if (acquisitionThreads.containsKey(permitUuid)) {
                    acquisitionThreads.remove(permitUuid).interrupt();
                }
            }

            return null;
        });
    }

    public void renew(String semaphoreName, String permitUuid, int leaseTimeMs) {
        mutexWrap(() ->
        {
            sanityCheck(semaphoreName);

            IgniteSemaphore semaphore = semaphores.get(semaphoreName).get();

            synchronized (semaphore) {
                Future<?> pendingTask = permitReleaseTasks.get(permitUuid);

                // A finished task means the lease already ran out and its expiry release ran.
                if (pendingTask == null || pendingTask.isDone()) {
                    String detail = (pendingTask == null ? "not found" : "expired");

                    throw new IllegalStateException(String.format("Failed to renew permit %s: %s", permitUuid, detail));
                }

                // The replacement timer goes into the map before the old one is cancelled, so the
                // UUID keeps an entry throughout.
                permitReleaseTasks.put(permitUuid, scheduleLeaseTermination(semaphoreName, permitUuid, leaseTimeMs));
                pendingTask.cancel(true);
            }

            return null;
        });
    }

    public void release(String semaphoreName, String permitUuid) {

        mutexWrap(() -> {
            sanityCheck(semaphoreName);

            IgniteSemaphore semaphore = semaphores.get(semaphoreName).get();

            synchronized (semaphore) {

                // cancel(true) interrupts a lease task that has already started. Returning here
                // keeps that interrupted expiry from releasing a permit that release or renew is
                // already handling.
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }

                // Removing the Future first turns a second release of the same UUID into a logged
                // no-op rather than freeing an extra permit.
                Future<?> pendingTask = permitReleaseTasks.remove(permitUuid);

                if (pendingTask != null) {
                    semaphore.release();
                    pendingTask.cancel(true);
                } else {
                    logger.warn("Attempt to release permit {} without it being held or already released", permitUuid);
                }
            }
            return null;
        });
    }

    public int availablePermits(String semaphoreName) {

        // In regex mode the name must be the exact pattern source, not a name the pattern matches.
        // Unknown names give 0 rather than an exception.
        Object key = semaphoreNamesAsRegex ? regexCache.get(semaphoreName) : semaphoreName;

        if (semaphores.containsKey(key)) {
            return semaphores.get(key).get().availablePermits();
        }

        return 0;
    }

    private void sanityCheck(String semaphoreName) {
        // Turns a missing semaphore into a clear exception instead of a NullPointerException from
        // get(...).get().
        if (!semaphores.containsKey(semaphoreName)) {
            throw new IllegalStateException(String.format("Attempt to access semaphore %s but it doesn't exist", semaphoreName));
        }
    }

    /**
     * Schedule a {@link Future} that releases the permit when its lease expires
     * 
     * @param semaphoreName the name of the semaphore
     * @param permitUuid    The UUID of the permit to expire
     * @param leaseTimeMS   The license validity period
     * 
     * @return The resulting {@link Future}
     */
    private Future<?> scheduleLeaseTermination(String semaphoreName, String permitUuid, int leaseTimeMS) {
        // Expiry goes through the public release, so it takes the read lock and the semaphore
        // monitor like any other caller.
        return taskManager.schedule(() -> {
            release(semaphoreName, permitUuid);
        }, leaseTimeMS, TimeUnit.MILLISECONDS);
    }

    /**
     * Close all {@link #semaphores semaphores} and clear the semaphore map
     */
    @Override public void close() {
        semaphores.values().forEach(supp -> supp.get().close());
        semaphores.clear();
    }

    private <T> T mutexWrap(Supplier<T> supp) {
        /*
            * Hold the read lock so the semaphore set cannot change while the operation runs.
            */
        Lock lock = licenseChangeLock.readLock();
        lock.lock();
        try
        {
            return supp.get();
        }
        finally
        {
            lock.unlock();
        }
    }
}
