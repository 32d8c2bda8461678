/*
 * Lets a lambda throw one named checked exception type, for example Supplier<byte[], IOException>.
 */
package scancommon.util;

/**
 * Functional interfaces whose method may throw a checked exception.
 */
public class Throwing {

    public static class Specific {

        @FunctionalInterface
        public interface Supplier<T, E extends Exception> {
            T get() throws E;
        }

    }

}
