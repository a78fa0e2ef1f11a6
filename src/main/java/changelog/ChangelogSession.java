package changelog;

/**
 * The user on whose behalf changes are made; SqlUpdate records each change under this name.
 */
public class ChangelogSession {
    public final String user;

    public ChangelogSession(String user) {
        this.user = user;
    }
}
