/*
 * Defines a single accessor that supplies the ISessionKeeper used for session tracking.
 */
package pelsatec.licensing.model;

public interface ILicenseManager {

    ISessionKeeper getSessionKeeper();

}
