/*
 * Helpers that log cleanup failures instead of throwing them.
 */
package scancommon.util;

import java.io.Closeable;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SafeMethods {
    private static final Logger logger = LogManager.getLogger(SafeMethods.class);

    /**
     * Closes without throwing: an IOException is only logged.
     */
    public static void close(Closeable closeable) {
        try {
            // Only IOException is caught, so a null argument or a runtime exception still
            // propagates. The exception passed last is logged with its stack trace.
            closeable.close();
        } catch (IOException ex) {
            logger.warn("Failed to close {}", closeable, ex);
        }
    }

}
