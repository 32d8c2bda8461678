package scanserver.licensing;

import java.util.Set;

import scanclient.util.Pair;

import scanserver.licensing.volumelic.Bucket;

/**
 * @apiNote This abstraction is used by {@link TokenService} to 
 * ask the external system to reconcile {@link Bucket}s over renewal/consolidation periods.
 * */
public interface ILicensePersistenceHandler {

	/**
	 * Implementor is informed that it is time to sync/update the bucket consumption <b>details</b>
	 * */
	public void renewBuckets(final VolumeBucketsPack bucketsPack);
	
	/**
	 * Implementor is informed that the bucket's stats are being updated
	 * */
	public void consolidateBuckets(final VolumeBucketsPack bucketsPack);
	
	
	/**
	 * Adds expired buckets details to the implementer's external storage 
	 */
	public void addExpiredBucketStats(final Set<Bucket> expiredBuckets);
	
	
	/**
	 * This is the default persistence handler. It only records the consumption of the active buckets
	 * in the system consumptions of the bucket pack itself.
	 * */
	class DefaultLicensePersistenceHandler implements ILicensePersistenceHandler {

		public DefaultLicensePersistenceHandler() {
			super();
		}

		@Override
		public void renewBuckets(final VolumeBucketsPack bucketsPack) {
			long counter = 0L;
			for(final Bucket b : bucketsPack.getActiveBuckets()) {
				bucketsPack.getSystemConsumptions().put(b.getVolumeLicenseUuid(), new Pair<>(counter++, 0L));
			}
		}

		@Override
		public void consolidateBuckets(final VolumeBucketsPack bucketsPack) {
			long counter = 0L;
			for(final Bucket b : bucketsPack.getActiveBuckets()) {
				bucketsPack.getSystemConsumptions().put(b.getVolumeLicenseUuid(), new Pair<>(counter++, b.getConsumedTokens()));
			}
		}

		@Override
		public void addExpiredBucketStats(final Set<Bucket> expiredBuckets) {
			//Expired bucket stats are not persisted by the default handler.
		}
		
	}
}
