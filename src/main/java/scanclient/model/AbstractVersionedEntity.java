/*
 * Declares nothing of its own, so it behaves as a plain uuid entity.
 */
package scanclient.model;

public abstract class AbstractVersionedEntity extends AbstractUuidEntity {
}
