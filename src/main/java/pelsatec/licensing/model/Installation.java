/*
 * Describes one installation: name, notes, license type, creation and maintenance dates, a
 * keystore flag, and links to its customer, licenses and instances. Licenses and instances live in
 * lazily created sets that are exposed only as copies and changed through add and remove methods
 * that keep each child's installation back-reference in step. The customer link is set from
 * Customer's side through the package-private setCustomer.
 */
package pelsatec.licensing.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import scanclient.model.AbstractUuidEntity;

import scancommon.licensing.LicenseAttribute;

@SuppressWarnings("unused")
public class Installation extends AbstractUuidEntity {
    private String name;
    private String notes;
    private LicenseAttribute.LicenseType type;
    private Date created;
    private Date maintenanceStart;
    private Date maintenanceStop;
    private boolean withKeystore;

    private Set<License> licenses;
    private Set<Instance> instances;
    private Customer customer;

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(final String notes) {
        this.notes = notes;
    }

    public LicenseAttribute.LicenseType getType() {
        return type;
    }

    public void setType(final LicenseAttribute.LicenseType type) {
        this.type = type;
    }

    /**
     * Maps the enum to and from its constant name; a null type makes name() throw
     * NullPointerException, and a string naming no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private String getInstType() {
        return type.name();
    }

    private void setInstType(final String s) {
        type = LicenseAttribute.LicenseType.valueOf(s);
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(final Date created) {
        this.created = created;
    }

    public Date getMaintenanceStart() {
        return maintenanceStart;
    }

    public void setMaintenanceStart(final Date maintenanceStart) {
        this.maintenanceStart = maintenanceStart;
    }

    public Date getMaintenanceStop() {
        return maintenanceStop;
    }

    public void setMaintenanceStop(final Date maintenanceStop) {
        this.maintenanceStop = maintenanceStop;
    }

    public boolean isWithKeystore() {
        return withKeystore;
    }

    public void setWithKeystore(final boolean withKeystore) {
        this.withKeystore = withKeystore;
    }

    /**
     * Always the negation of withKeystore, so there is no separate field to keep in sync.
     */
    public boolean isLicenseOnly() {
        return !withKeystore;
    }

    private Set<License> getLicenses() {
        if (licenses == null)
            licenses = new HashSet<>();
        return licenses;
    }

    private void setLicenses(final Set<License> licenses) {
        this.licenses = licenses;
    }

    public Set<License> getInstallationLicenses() {
        return new HashSet<>(getLicenses());
    }

    /**
     * Sets the license's installation back-reference only when the set grew, so a duplicate add
     * returns false and changes nothing; null is skipped for the back-reference.
     */
    public boolean addLicense(final License license) {
        final boolean added = getLicenses().add(license);
        if (added && license != null)
            license.setInstallation(this);
        return added;
    }

    /**
     * Unlike Customer.removeInstallation this reports nothing; the license's link is cleared only
     * if it was in this set.
     */
    public void removeLicense(final License license) {
        final boolean removed = getLicenses().remove(license);
        if (removed && license != null)
            license.setInstallation(null);
    }

    private Set<Instance> getInstances() {
        if (instances == null)
            instances = new HashSet<>();
        return instances;
    }

    public Set<Instance> getInstallationInstances() {
        return new HashSet<>(getInstances());
    }

    private void setInstances(final Set<Instance> instances) {
        this.instances = instances;
    }

    /**
     * Same pattern as addLicense: only a successful add points the instance at this installation.
     */
    public boolean addInstance(final Instance instance) {
        final boolean added = getInstances().add(instance);
        if (added && instance != null)
            instance.setInstallation(this);
        return added;
    }

    public void removeInstance(final Instance instance) {
        final boolean removed = getInstances().remove(instance);
        if (removed && instance != null)
            instance.setInstallation(null);
    }

    public Customer getCustomer() {
        return customer;
    }

    /**
     * Package-private, so code outside this package changes ownership through
     * Customer.addInstallation and removeInstallation.
     */
    void setCustomer(final Customer customer) {
        this.customer = customer;
    }
}
