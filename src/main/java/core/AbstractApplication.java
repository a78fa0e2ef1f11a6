package core;

public abstract class AbstractApplication {

    /**
     * When set, nothing is downloaded from the update server.
     */
    public static volatile boolean offlineMode;
}
