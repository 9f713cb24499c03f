package unnamed;

import android.app.Activity;

/**
 * Holds a screen and the listener that it wants told when a long job starts and finishes.
 */
public class ActivityCallbacks {

    private Activity activity;
    private LoadingListener loadingListener;

    public ActivityCallbacks(Activity activity) {
        this.activity = activity;
    }

    public void setLoadingListener(LoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    public void attachView(Activity activity) {
        this.activity = activity;
    }

    /** Offers the coin and subscription products to a user who lacks them. */
    public void show() {
        GameBuyDialog dialog = new GameBuyDialog(activity);
        dialog.connectBilling(activity);
        dialog.show();
    }

    public void release() {
        activity = null;
        loadingListener = null;
    }

    public interface LoadingListener {
        void onLoadingStarted();

        void onLoadingFinished();
    }
}
