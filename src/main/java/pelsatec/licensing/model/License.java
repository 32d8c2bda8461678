/*
 * Represents one license held by an installation and granted to any number of instances, with
 * dates, purchase counts, flags, raw license bytes and typed attributes. Attributes are kept as a
 * map from attribute id to string and converted through each LicenseAttribute's stringify and
 * parse methods on every set and get. Instance links are many-to-many: addInstance and
 * removeInstance change this license's set and then mirror the change into the instance, while the
 * installation link is set from Installation's side.
 */
package pelsatec.licensing.model;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import scanclient.model.AbstractVersionedEntity;

import scancommon.licensing.LicenseAttribute;

@SuppressWarnings("WeakerAccess")
public class License extends AbstractVersionedEntity {
    private Date created;
    private Date maintenanceStart;
    private Date maintenanceStop;
    private Date availableFrom;
    private Date availableTo;
    private Map<String, String> stringAttributes;
    private byte[] licenseBytes;
    private String name;
    private String notes;
    private String key;
    private int purchasedLics;
    private boolean enabled;
    private boolean fixedExpiry;
    private boolean pushChanges;
    private int maxInstances;
    private Installation installation;
    private Set<Instance> instances;

    /**
     * Lazily created so every attribute method works on a license whose map has never been set.
     */
    private Map<String, String> getStringAttributes() {
        if (stringAttributes == null)
            stringAttributes = new HashMap<>();
        return stringAttributes;
    }

    private void setStringAttributes(final Map<String, String> stringAttributes) {
        this.stringAttributes = stringAttributes;
    }

    /**
     * A null value removes the entry, so getAttribute later returns null just as for an attribute
     * that was never set; otherwise the value is stored as the attribute's string form under its
     * id.
     */
    public <T> void setAttribute(final LicenseAttribute<T> attribute, final T value) {
        if (value == null)
            getStringAttributes().remove(attribute.getId());
        else
            getStringAttributes().put(attribute.getId(), attribute.stringifyAttribute(value));
    }

    public <T> T getAttribute(final LicenseAttribute<T> attribute) {
        // parseAttribute runs on every call; nothing parsed is cached, and a missing id yields
        // null without parsing.
        final String strValue = getStringAttributes().get(attribute.getId());
        return strValue == null ? null : attribute.parseAttribute(strValue);
    }

    public void clearAttributes() {
        getStringAttributes().clear();
    }

    /**
     * An unmodifiable view, not a copy: later setAttribute or clearAttributes calls show through
     * it, but callers cannot write to it.
     */
    public Map<String, String> getAttributesReadOnlyMap() {
        return Collections.unmodifiableMap(getStringAttributes());
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(final Date created) {
        this.created = created;
    }

    public byte[] getLicenseBytes() {
        return licenseBytes;
    }

    public void setLicenseBytes(final byte[] licenseBytes) {
        this.licenseBytes = licenseBytes;
    }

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

    public int getPurchasedLics() {
        return purchasedLics;
    }

    public void setPurchasedLics(final int purchasedLics) {
        this.purchasedLics = purchasedLics;
    }

    public Date getAvailableFrom() {
        return availableFrom;
    }

    public void setAvailableFrom(final Date availableFrom) {
        this.availableFrom = availableFrom;
    }

    public Date getAvailableTo() {
        return availableTo;
    }

    public void setAvailableTo(final Date availableTo) {
        this.availableTo = availableTo;
    }

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isFixedExpiry() {
        return fixedExpiry;
    }

    public void setFixedExpiry(final boolean fixedExpiry) {
        this.fixedExpiry = fixedExpiry;
    }

    public boolean isPushChanges() {
        return pushChanges;
    }

    public void setPushChanges(final boolean pushChanges) {
        this.pushChanges = pushChanges;
    }

    public int getMaxInstances() {
        return maxInstances;
    }

    public void setMaxInstances(final int maxInstances) {
        this.maxInstances = maxInstances;
    }


    public Installation getInstallation() {
        return installation;
    }

    /**
     * Package-private so code outside the package links licenses through Installation.addLicense
     * and removeLicense, which keep both sides consistent.
     */
    void setInstallation(final Installation installation) {
        this.installation = installation;
    }

    private Set<Instance> getInstances() {
        if (instances == null)
            instances = new HashSet<>();
        return instances;
    }

    private void setInstances(final Set<Instance> instances) {
        this.instances = instances;
    }

    /**
     * A copy, so changing it does not alter which instances hold this license.
     */
    public Set<Instance> getLicenseInstances() {
        return new HashSet<>(getInstances());
    }

    public boolean addInstance(final Instance instance) {
        // Mirrors into the instance only when the set changed, so adding an already linked
        // instance again returns false and leaves the instance's own license set untouched.
        final boolean added = getInstances().add(instance);
        if (added)
            instance.addLicense(this);
        return added;
    }

    public boolean removeInstance(final Instance instance) {
        // Removing an instance that was never linked returns false and does not touch that
        // instance's license set.
        final boolean removed = getInstances().remove(instance);
        if (removed)
            instance.removeLicense(this);
        return removed;
    }
}
