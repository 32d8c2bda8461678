package pelsatec.licensing.model;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;

import javax.cache.CacheException;

import org.apache.ignite.IgniteInterruptedException;
import org.apache.ignite.Ignition;
import org.apache.ignite.transactions.Transaction;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scancommon.util.Throwing;

public class CacheUtils
{

    static Logger logger = LogManager.getLogger(CacheUtils.class);

    /**
     * Runs the supplier inside a transaction on the default Ignite instance. Anything thrown rolls
     * back and is rethrown wrapped. If the rollback itself fails, that failure is what propagates.
     */
    public static <T> T doAtomically(Supplier<T> supplier)
    {
        Transaction tx = Ignition.ignite().transactions().txStart();
        try {
            T t = supplier.get();
            tx.commit();
            return t;
        } catch (Throwable t1) {
            try {
                tx.rollback();
            } catch (Throwable t2) {
                throw new RuntimeException(t2);
            }
            throw new RuntimeException(t1);
        }
    }

    /**
     * Tries tryLock up to 9 times (i runs 1 to 9), each waiting up to 10 s and sleeping i*100 ms
     * after a miss, so the sleeps total 4.5 s. If every try fails, it throws CacheException,
     * carrying the last tryLock exception if there was one. An interrupt while waiting or sleeping
     * ends the tries at once with a CacheException, and the thread stays interrupted.
     */
    public static <T, E extends Exception> T doWithLock(Lock lock, Throwing.Specific.Supplier<T, E> supplier) throws E
    {
        boolean didLock = false;
        try {
            Exception gotEx = null;
            int i = 0;
            while (!didLock && (++i) < 10) {
                try {
                    didLock = lock.tryLock(10, TimeUnit.SECONDS);
                } catch (InterruptedException | IgniteInterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new CacheException(ex);
                } catch (Exception ex) {
                    logger.error("Failed to acquire lock, will retry (current retry attempt={})", i);
                    gotEx = ex;
                }
                if (!didLock) {
                    try {
                        Thread.sleep(i * 100);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new CacheException(ex);
                    }
                }
            }
            if (!didLock) {
                if (gotEx == null) {
                    throw new CacheException("Failed to acquire distributed lock");
                } else {
                    throw new CacheException(gotEx);
                }
            }
            return supplier.get();
        } finally {
            // didLock is true only after a successful tryLock, so a lock that was never acquired
            // is never released.
            if (didLock) {
                lock.unlock();
            }
        }
    }

}
