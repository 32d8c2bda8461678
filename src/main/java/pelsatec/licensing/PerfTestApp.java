package pelsatec.licensing;

import com.imagetrust.asfaleia.ignite.SecurityCredentialsImpl;
import com.imagetrust.asfaleia.ignite.SecurityPluginProvider;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Supplier;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteAtomicLong;
import org.apache.ignite.IgniteState;
import org.apache.ignite.Ignition;
import org.apache.ignite.cluster.ClusterState;
import org.apache.ignite.configuration.DataStorageConfiguration;
import org.apache.ignite.configuration.IgniteConfiguration;
import org.apache.ignite.events.EventType;
import org.apache.ignite.logger.log4j2.Log4J2Logger;
import org.apache.ignite.plugin.PluginProvider;
import org.apache.ignite.spi.discovery.tcp.TcpDiscoverySpi;
import org.apache.ignite.spi.discovery.tcp.ipfinder.vm.TcpDiscoveryVmIpFinder;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.UuidUtil;

import scancommon.util.BetaPRNG;
import scancommon.util.NormalPRNG;

/**
 * Stress test meant to run as several processes joining one cluster. They share one semaphore and
 * a cluster counter of held permits, which is used to spot over-allocation.
 */
public class PerfTestApp {

	static Logger logger = LogManager.getLogger(PerfTestApp.class);

	static Ignite ignite;

	static String semName = "license";

	/**
	 * The lease should outlast a job so that the worker, not expiry, releases the permit; see
	 * jobTime.
	 */
	static int leaseTime = 30000;

	static final int maxWaitTime1 = 5000;
	static final int maxWaitTime2 = 200;
	static final int fixedTime = 200;

	/**
	 * All lease expiries of this process run one at a time on this thread.
	 */
	static ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
	static IgniteResourceSemaphoreSet resourceSemaphore;

	/**
	 * Fair lock: waiting threads get it in arrival order.
	 */
	static ReadWriteLock lock = new ReentrantReadWriteLock(true);
	
	static BetaPRNG prng = null;
	static NormalPRNG prng1 = null;
	static NormalPRNG prng2 = null;
	
	static IgniteAtomicLong ai;
	static AtomicLong localAI = new AtomicLong();
	
	static List<Thread> thrList;
			

	public static void setup(int instance) throws Exception {
		
		
		logger.info("SETTING UP");
		
		// Set before Ignition.start, which reads them at startup.
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("IGNITE_PERFORMANCE_SUGGESTIONS_DISABLED", "true");
		System.setProperty("IGNITE_UPDATE_NOTIFIER", "false");
		System.setProperty("IGNITE_TO_STRING_INCLUDE_SENSITIVE", "false");
		System.setProperty("IGNITE_NO_ASCII", "true");
		System.setProperty("IGNITE_QUIET", "false");
		System.setProperty("IGNITE_CONSOLE_APPENDER", "false");
		// The shutdown hook of prepare() stops the node itself, after it has fixed the shared counter.
		System.setProperty("IGNITE_NO_SHUTDOWN_HOOK", "true");

    	IgniteConfiguration igniteCfg = new IgniteConfiguration();
    	igniteCfg.setIgniteInstanceName("stresstest-"+instance);
 
		// Running with -Dnetbeans binds to loopback and logs with the build's log4j2
		// configuration.
		if(System.getProperty("netbeans")!=null) {
			igniteCfg.setLocalHost("127.0.0.1");
			// Discovery stays on loopback too: the default multicast finder sends on every interface.
			igniteCfg.setDiscoverySpi(new TcpDiscoverySpi().setIpFinder(new TcpDiscoveryVmIpFinder(true).setAddresses(List.of("127.0.0.1:47500..47509"))));
			igniteCfg.setGridLogger(new Log4J2Logger(new File("build/resources/log4j2.xml")));
		}

        igniteCfg.setMetricsLogFrequency(0);
		
		String clusterName = "stresstest-cluster";

		igniteCfg.setPluginProviders(new PluginProvider[] {
			new SecurityPluginProvider(SecurityCredentialsImpl.get(clusterName), clusterName)});
		
		igniteCfg.setIncludeEventTypes(EventType.EVT_BASELINE_CHANGED);

		DataStorageConfiguration storageCfg = new DataStorageConfiguration();
		
		// We do not want persistence on the cluster
		storageCfg .getDefaultDataRegionConfiguration().setPersistenceEnabled(false);
		igniteCfg.setDataStorageConfiguration(storageCfg);		
		
		ignite = Ignition.start(igniteCfg);
		// The baseline follows nodes joining and leaving after 1000 ms, which lets teardown check
		// the baseline size. The cluster is then activated.
		ignite.cluster().baselineAutoAdjustEnabled(true);
		ignite.cluster().baselineAutoAdjustTimeout(1000);
		ignite.cluster().state(ClusterState.ACTIVE);
		
		prng = new BetaPRNG(2,22);	// used for the job and pause durations
		prng1 = new NormalPRNG(2500, 750);  // in msec
		prng2 = new NormalPRNG(100, 30);
		
	}
	
	public static void prepare() {

		
		resourceSemaphore = new IgniteResourceSemaphoreSet(executorService, lock);

		// Shared by all nodes. The initial 0 applies only when the counter does not exist yet.
		ai = ignite.atomicLong("permitCounter", 0L, true);
		
		// Shutdown hook: stops the workers, takes this process's holders off the shared counter,
		// then tears down.
		// It holds the class lock, as teardown does, so main's teardown waits until the counter is fixed.
		Thread t = new Thread(()-> {
			synchronized (PerfTestApp.class) {
				try {
					// On a normal exit main has already torn down.
					if (Ignition.state(ignite.name()) != IgniteState.STARTED) return;
					thrList.forEach(Thread::stop);
					ai.addAndGet(-localAI.get());
					Thread.sleep(150);
					teardown();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		t.setDaemon(true);
		
		Runtime.getRuntime().addShutdownHook(t);
		
	}
	
	public static synchronized void teardown() {
		
		// Nothing to tear down when setup did not start the node, or the shutdown hook already did.
		if (ignite == null || Ignition.state(ignite.name()) != IgniteState.STARTED) return;

		 // Clean up shared structures when this is the last node in the baseline
		if(ignite.cluster().currentBaselineTopology().size() == 1) {
            resourceSemaphore.close();
			ai.close();
		}
		
		Ignition.stopAll(true);
		
		executorService.shutdownNow();
		
	}
	
	/**
	 * Adds a named semaphore with a specific number of permits
	 */
	public static void addSemaphore(String name, int permits) {
		
		if(permits <= 0) {
			throw new RuntimeException("addSemaphore: you need to specify a positive number of permits");
		}
		
		resourceSemaphore.addSemaphore(() -> {
			// failoverSafe true frees permits held by a node that fails. create true lets the
			// first node create the semaphore with this count.
			return ignite.semaphore(name, permits, true, true);
		});
		
	}

	public static void addSemaphore(int permits) {
		addSemaphore(semName, permits);
	}
	
	
	static void sleep(double msec) {
		try {
			Thread.sleep(Math.round(msec));
		}
		catch(InterruptedException e) {
			System.out.println("Exception caught at sleep(): "+e);
			e.printStackTrace();
		}
	}

	static double jobTime() {
		// 50 ms plus 5000 times a draw, so a draw of 0.1 gives 550 ms.
		return 50 + maxWaitTime1*prng.nextDouble();
		
	}
	static double sleepTime() {
		// 200 ms plus 5000 times a draw, so 0.1 gives 700 ms.
		return fixedTime + prng.nextDouble()*maxWaitTime1;
	}
	
	public static void test1(int nPermits, int nThreads, int nOpsPerThread)  throws Exception
	{
		addSemaphore(nPermits);
		
		thrList = new ArrayList<>(nThreads);

		for(int i = 0; i < nThreads; i++) {
			Thread thr = new Thread("test-thread-name-"+i) {
				
				public void run() {
					
					for(int j = 0; j < nOpsPerThread; j++) {
						
						String permitUID = UuidUtil.generateUuid();
						Supplier<String> formatted = () -> String.format("[%s] [%s]", Instant.now().toString(), Thread.currentThread().getName());
						
						// Only thread 0 prints progress, to keep the output readable.
						if(Thread.currentThread().getName().endsWith("-0")) {
							System.out.println(formatted.get() + " Iteration: " + j);
							System.out.println(formatted.get() + " TopologySize: " + ignite.cluster().currentBaselineTopology().size());
						}

						// blocking method
						resourceSemaphore.acquire(semName, permitUID, leaseTime);

						// Counts holders across every node. A value above nPermits means the
						// cluster semaphore admitted too many.
						long permitUsage = ai.incrementAndGet();
						localAI.incrementAndGet();
						
						if(permitUsage > nPermits)
							System.err.printf("%s EXCEEDED PERMIT COUNT by %d\n", formatted.get(), permitUsage - nPermits);

						long jobCost = (long) jobTime();

						PerfTestApp.sleep(jobCost);

						// Decremented before the permit is released, so the counter never counts a holder that has let go.
						ai.decrementAndGet();
						localAI.decrementAndGet();

						// If the lease has already expired, this only logs a warning
						resourceSemaphore.release(semName, permitUID);
						

						long sleepTime = (long) sleepTime();

						PerfTestApp.sleep(sleepTime);
						
					}
					
				   System.out.printf("[%s] [%s] finished all work and exiting\n", Instant.now().toString(), Thread.currentThread().getName());
				}

			};
			
			thrList.add(thr);
			
			thr.start();
		}
		
		
		// main waits for every worker before its finally block tears down.
		for(Thread thr : thrList) {
			thr.join();
		}
		
	}
	
	/**
	 * Starts an Ignite instance and runs a test in which threads get a permit from the cluster<br>
	 * in order to run some job. If all permits are exhausted, threads wait until a permit is released.
	 * 
	 * When all jobs are finished, the instance is stopped.
	 * @param args Instance #, number of available permits, number of threads per instance, number of jobs per thread
	 */
	public static void main(String[] args) {
    	
    	try {
    		
    		// Four arguments are required. Missing ones throw, and the error is printed before
    		// teardown.
    		System.out.printf("Starting parameters are %s %s %s %s\n", args[0], args[1], args[2], args[3]);
    		
    		int instance = Integer.parseInt(args[0]), permits = Integer.parseInt(args[1]),
    				threads = Integer.parseInt(args[2]), opsPerThread = Integer.parseInt(args[3]);
    		setup(instance);
        	prepare();
        	
        	test1(permits, threads, opsPerThread);
    	}
    	catch(Throwable e) {
    		e.printStackTrace();
    	}
    	finally {
        	teardown();    		
    	}
        

    }
}
