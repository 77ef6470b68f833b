package ads.common;

/**
 * Hears that a full-screen ad view was closed; dismissed is the view that closed.
 */
public interface DismissCallback {
    void onDismiss(Object dismissed);
}
