package co.pridania.thebudapp.manager;

/**
 * A manager that the app initialises once it has started.
 */
public interface AppManagerInitializer {
    void init(BaseApp app);
}
