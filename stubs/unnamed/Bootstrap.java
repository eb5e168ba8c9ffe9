// Stand-in for the host's base class of a module's bootstrap.
package unnamed;

public class Bootstrap {

    public Bootstrap() {
        ensureInitialized();
    }

    // Sets up the shared context once, before a plug-in attaches
    public static synchronized void ensureInitialized() {
        if (AppContext.properties == null)
            AppContext.properties = new AppContext.Properties();
    }
}
