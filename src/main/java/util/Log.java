/*
 * Logs a throwable, with its stack trace, at WARNING on the "app" logger.
 */
package util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    public static void write(Throwable ex) {
        Logger.getLogger("app").log(Level.WARNING, ex.toString(), ex);
    }
}
