package es.zenravia.daga;

/**
 * Concrete application class; registers itself as the shared instance before initialization.
 */

public class DagaApplication extends BaseDagaApplication {
    @Override
    public void onCreate() {
        // Must run before super.onCreate(), which already calls getInstance() while it
        // initializes.
        instance = this;

        super.onCreate();
    }
}
