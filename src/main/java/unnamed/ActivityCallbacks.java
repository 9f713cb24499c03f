package unnamed;

import android.app.Activity;

/**
 * Holds a screen and the listener that it wants told when a long job starts and finishes.
 */
public class ActivityCallbacks {

    private Activity activity;
    private LoadingListener loadingListener;
    private GameBuyDialog buyDialog;

    public ActivityCallbacks(Activity activity) {
        this.activity = activity;
    }

    public void setLoadingListener(LoadingListener loadingListener) {
        this.loadingListener = loadingListener;
    }

    public void attachView(Activity activity) {
        this.activity = activity;
    }

    // The upgrade prompt: the coin and subscription dialog over the held screen.
    public void show() {
        if (buyDialog == null) {
            buyDialog = new GameBuyDialog(activity);
            buyDialog.connectBilling(activity);
        }
        buyDialog.show();
    }

    public void release() {
        if (buyDialog != null) {
            buyDialog.release();
        }
        activity = null;
        loadingListener = null;
    }

    public interface LoadingListener {
        void onLoadingStarted();

        void onLoadingFinished();
    }
}
