/*
 * Application-wide parameters. The data folder is set by the system property app.dataDir and
 * defaults to .touroperator under the user's home.
 */
package common.base;

import java.io.File;

public class AppParams {

    public static File dataDir() {
        return new File(System.getProperty("app.dataDir",
                new File(System.getProperty("user.home"), ".touroperator").getPath()));
    }
}
