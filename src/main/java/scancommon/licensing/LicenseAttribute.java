/*
 * Ties an attribute id to two conversions, so values can be stored as strings and read back.
 */
package scancommon.licensing;

import java.util.function.Function;

/**
 * A licence attribute: its id, and how its values are written to and read from strings.
 */
public class LicenseAttribute<T> {

    public enum LicenseType {
        TRIAL, PERMANENT
    }

    private final String id;
    private final Function<T, String> stringifier;
    private final Function<String, T> parser;

    public LicenseAttribute(String id, Function<T, String> stringifier, Function<String, T> parser) {
        this.id = id;
        this.stringifier = stringifier;
        this.parser = parser;
    }

    public String getId() {
        return id;
    }

    /**
     * A value comes back unchanged only if the two functions are inverses. Null values go straight
     * to the functions.
     */
    public String stringifyAttribute(T value) {
        return stringifier.apply(value);
    }

    public T parseAttribute(String value) {
        return parser.apply(value);
    }

}
