/*
 * Exercises the licensing model classes without any cluster. The add and remove methods linking
 * Customer, Installation, License and Instance must keep both ends of every link consistent.
 * License attributes must be stored as strings and read back typed. Installation's type must be
 * stored and restored through its enum name.
 */
package pelsatec.licensing.model;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import scancommon.licensing.LicenseAttribute;
import scancommon.licensing.LicenseAttribute.LicenseType;

class LicensingModelTest {

    @Test
    void linksKeepBothSidesInStep() {
        Customer c = new Customer();
        Installation inst = new Installation();
        License lic = new License();
        Instance in = new Instance();

        // An add returns true only the first time, a repeat returns false, and the child's
        // back-reference is set to the parent.
        assertTrue(c.addInstallation(inst));
        assertFalse(c.addInstallation(inst));
        assertSame(c, inst.getCustomer());
        assertEquals(Set.of(inst), c.getCustomerInstallations());
        assertTrue(inst.addLicense(lic));
        assertFalse(inst.addLicense(lic));
        assertSame(inst, lic.getInstallation());
        assertTrue(inst.addInstance(in));
        assertFalse(inst.addInstance(in));
        assertSame(inst, in.getInstallation());
        // License and Instance link many-to-many, so one add shows up in both sets.
        assertTrue(lic.addInstance(in));
        assertFalse(lic.addInstance(in));
        assertEquals(Set.of(in), lic.getLicenseInstances());
        assertEquals(Set.of(lic), in.getInstanceLicenses());

        // Removing from the License side also clears the Instance's set of licenses, and a second
        // removal returns false.
        assertTrue(lic.removeInstance(in));
        assertFalse(lic.removeInstance(in));
        assertTrue(in.getInstanceLicenses().isEmpty());
        assertTrue(lic.getLicenseInstances().isEmpty());
        // Removing clears the child's back-reference to null as well as the parent's set.
        inst.removeInstance(in);
        assertNull(in.getInstallation());
        assertTrue(inst.getInstallationInstances().isEmpty());
        inst.removeLicense(lic);
        assertNull(lic.getInstallation());
        assertTrue(inst.getInstallationLicenses().isEmpty());
        assertTrue(c.removeInstallation(inst));
        assertFalse(c.removeInstallation(inst));
        assertNull(inst.getCustomer());
        assertTrue(c.getCustomerInstallations().isEmpty());
    }

    @Test
    void attributesRoundTripThroughStrings() {
        // The attribute pairs a name with a formatter and a parser, so 42 is stored as the string
        // "42" under "seats".
        LicenseAttribute<Integer> seats = new LicenseAttribute<>("seats", String::valueOf, Integer::valueOf);
        License lic = new License();
        assertNull(lic.getAttribute(seats));
        lic.setAttribute(seats, 42);
        assertEquals(42, lic.getAttribute(seats));
        Map<String, String> view = lic.getAttributesReadOnlyMap();
        assertEquals(Map.of("seats", "42"), view);
        // The returned view rejects writes; changes go only through setAttribute.
        assertThrows(UnsupportedOperationException.class, () -> view.put("x", "1"));
        // Setting null removes the entry instead of storing a null value.
        lic.setAttribute(seats, null);
        assertNull(lic.getAttribute(seats));
        assertTrue(lic.getAttributesReadOnlyMap().isEmpty());
    }

    @Test
    void installationTypeRoundTripsThroughStoredName() throws Exception {
        Installation inst = new Installation();
        inst.setType(LicenseType.TRIAL);
        // getInstType and setInstType are reached by reflection with setAccessible. They carry the
        // enum as its name: TRIAL is stored as "TRIAL", and "PERMANENT" is parsed back to
        // LicenseType.PERMANENT.
        Method get = Installation.class.getDeclaredMethod("getInstType");
        Method set = Installation.class.getDeclaredMethod("setInstType", String.class);
        get.setAccessible(true);
        set.setAccessible(true);
        assertEquals("TRIAL", get.invoke(inst));
        Installation loaded = new Installation();
        set.invoke(loaded, "PERMANENT");
        assertEquals(LicenseType.PERMANENT, loaded.getType());
    }
}
