package scancommon.licensing;

/**
 * Base of the sets of named semaphores that hand out licence permits.
 */
public abstract class ResourceSemaphore {
}
