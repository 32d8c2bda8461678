/*
 * Holds a customer's contact details, optional sales rep and distributor, and the installations it
 * owns. The installation set is created lazily, handed out only as a copy, and changed only
 * through addInstallation and removeInstallation, which also set or clear each installation's
 * customer back-reference so both sides of the link agree.
 */
package pelsatec.licensing.model;

import java.util.HashSet;
import java.util.Set;

import scanclient.model.AbstractUuidEntity;

@SuppressWarnings("unused")
public class Customer extends AbstractUuidEntity {
    private String name;
    private String location;
    private String contactName;
    private String contactPhone;
    private String contactEmail;
    private String notes;
    private SalesRep salesRep;
    private Distributor distributor;
    private Set<Installation> installations;

    public String getContactEmail() {
        return contactEmail;
    }

    public void setContactEmail(final String contactEmail) {
        this.contactEmail = contactEmail;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(final String contactName) {
        this.contactName = contactName;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public void setContactPhone(final String contactPhone) {
        this.contactPhone = contactPhone;
    }

    /**
     * Lazy creation means a new customer answers with an empty set, never null.
     */
    private Set<Installation> getInstallations() {
        if (installations == null)
            installations = new HashSet<>();
        return installations;
    }

    private void setInstallations(final Set<Installation> installations) {
        this.installations = installations;
    }

    public Set<Installation> getCustomerInstallations() {
        // Returns a new HashSet, so adding to or removing from the result leaves this customer's
        // installations and the installations' customer links unchanged.
        return new HashSet<>(getInstallations());
    }

    public boolean addInstallation(final Installation installation) {
        // The back-reference is set only when the set actually grew; adding an installation
        // already present returns false and touches nothing, and a null element has no customer to
        // set.
        final boolean added = getInstallations().add(installation);
        if (added && installation != null)
            installation.setCustomer(this);
        return added;
    }

    public boolean removeInstallation(final Installation installation) {
        // Clearing the link only after a successful removal keeps an installation that is not in
        // this set from losing a link it holds to another customer.
        final boolean removed = getInstallations().remove(installation);
        if (removed && installation != null)
            installation.setCustomer(null);
        return removed;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(final String location) {
        this.location = location;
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

    public SalesRep getSalesRep() {
        return salesRep;
    }

    public void setSalesRep(final SalesRep salesRep) {
        this.salesRep = salesRep;
    }

    public Distributor getDistributor() {
        return distributor;
    }

    public void setDistributor(final Distributor distributor) {
        this.distributor = distributor;
    }
}
