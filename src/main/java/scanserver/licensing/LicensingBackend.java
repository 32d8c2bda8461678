/*
 * Holds the checked exception that Licensing.getHostInfo throws when no interface, MAC or address
 * can be read.
 */
package scanserver.licensing;

public class LicensingBackend {

    /**
     * The unique id that binds a licence to this host could not be read.
     */
    public static class BindindUniqueIdException extends Exception {

        public BindindUniqueIdException(String message) {
            super(message);
        }

    }

}
