/*
 * Records one running instance of an installation: name, distinguished name, binding MAC, CSR in
 * PEM form, system version, IP address, acquire statistics and its Certificate. Its license set is
 * a mirror maintained by License.addInstance and removeInstance through package-private hooks, and
 * its installation link is set by Installation's add and remove methods. PLACEHOLDER_MAC is built
 * once when the class loads.
 */
package pelsatec.licensing.model;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import scanclient.model.AbstractUuidEntity;

@SuppressWarnings({"WeakerAccess", "unused"})
public class Instance extends AbstractUuidEntity {
    private String name;
    private String distinguishedName;
    private String bindingMac;
    private String csrPem;
    private String systemVersion;
    private String primaryIpAddress;
    private Date created;
    private Date lastAcquiredAt;
    private Certificate certificate;
    private Set<License> licenses;
    private Installation installation;
    private int acquireCount;

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(final String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public String getBindingMac() {
        return bindingMac;
    }

    public void setBindingMac(final String bindingMac) {
        this.bindingMac = bindingMac;
    }

    public Certificate getCertificate() {
        return certificate;
    }

    public void setCertificate(final Certificate certificate) {
        this.certificate = certificate;
    }

    public String getCsrPem() {
        return csrPem;
    }

    public void setCsrPem(final String csrPem) {
        this.csrPem = csrPem;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(final Date created) {
        this.created = created;
    }

    // Lazily created so getInstanceLicenses works on an instance that has never been given a
    // license.
    private Set<License> getLicenses() {
        if (licenses == null)
            licenses = new HashSet<>();
        return licenses;
    }

    private void setLicenses(final Set<License> licenses) {
        this.licenses = licenses;
    }

    public Installation getInstallation() {
        return installation;
    }

    void setInstallation(final Installation installation) {
        this.installation = installation;
    }

    // Returns a copy; to link a license, call License.addInstance, which updates both sides.
    public Set<License> getInstanceLicenses() {
        return new HashSet<>(getLicenses());
    }

    // Package-private and does not call back into License, which is what lets License.addInstance
    // update both sides without recursing.
    void addLicense(final License license) {
        getLicenses().add(license);
    }

    // Counterpart of addLicense, called from License.removeInstance after the instance has left
    // that license's set.
    void removeLicense(final License license) {
        getLicenses().remove(license);
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    // Plain stored value; nothing here increments it or ties it to lastAcquiredAt.
    public int getAcquireCount() {
        return acquireCount;
    }

    public void setAcquireCount(final int acquireCount) {
        this.acquireCount = acquireCount;
    }

    public Date getLastAcquiredAt() {
        return lastAcquiredAt;
    }

    public void setLastAcquiredAt(final Date lastAcquiredAt) {
        this.lastAcquiredAt = lastAcquiredAt;
    }

    public String getSystemVersion() {
        return systemVersion;
    }

    public void setSystemVersion(final String systemVersion) {
        this.systemVersion = systemVersion;
    }

    public String getPrimaryIpAddress() {
        return primaryIpAddress;
    }

    public void setPrimaryIpAddress(final String primaryIpAddress) {
        this.primaryIpAddress = primaryIpAddress;
    }

    // Static final, assigned exactly once by the static block below, so it is fixed for the life
    // of the class.
    public static final String PLACEHOLDER_MAC;

    // Decodes the XOR-masked placeholder value
    static {
        char[] chars = "".toCharArray();
        // Each character is XORed with one of seven keys picked by its index modulo 7, e.g. index
        // 9 gives 9 % 7 = 2 and uses the case-2 key; XOR with the same key is its own inverse.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 7) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 31;
                    break;
                case 3:
                    key = 60;
                    break;
                case 4:
                    key = 79;
                    break;
                case 5:
                    key = 65;
                    break;
                default:
                    key = 58;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical pooled String for this value.
        PLACEHOLDER_MAC = new String(chars).intern();
    }
}
