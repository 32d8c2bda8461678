/*
 * Each instance gets a fresh random uuid string when it is built, and nothing changes it
 * afterwards.
 */
package scanclient.model;

/**
 * An entity identified by a uuid given at creation.
 */
public abstract class AbstractUuidEntity {

    private String uuid = UuidUtil.generateUuid();

    public String getUuid() {
        return uuid;
    }

}
