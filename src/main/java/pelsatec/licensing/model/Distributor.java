/*
 * Adds nothing to its base, so it is just an entity with a random uuid.
 */
package pelsatec.licensing.model;

import scanclient.model.AbstractUuidEntity;

public class Distributor extends AbstractUuidEntity {
}
