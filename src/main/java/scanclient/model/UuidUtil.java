/*
 * Produces a random UUID in its 36-character hyphenated text form.
 */
package scanclient.model;

import java.util.UUID;

public class UuidUtil {

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

}
