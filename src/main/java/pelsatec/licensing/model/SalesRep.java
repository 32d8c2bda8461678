/*
 * Like Distributor, it is only an entity carrying a random uuid set at construction.
 */
package pelsatec.licensing.model;

import scanclient.model.AbstractUuidEntity;

public class SalesRep extends AbstractUuidEntity {
}
