/*
 * Callbacks for one download that DownloadManager forwards from OkDownload. Every method has an
 * empty default, so a screen overrides only the events it cares about. For each task the manager
 * calls exactly one of onCompleted, onCanceled or onError, and then onTaskEnd.
 */
package unnamed;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

/**
 * What a screen hears of one download that DownloadManager runs; each screen overrides what it needs.
 */
public interface DownloadListener {
    default void onTaskStart(DownloadTask task) {
    }

    default void onConnected(DownloadTask task, int blockCount, long currentOffset, long totalLength) {
    }

    default void onResumeFailed(DownloadTask task, ResumeFailedCause cause) {
    }

    default void onBlockProgress(DownloadTask task, int blockIndex, long currentOffset, long totalLength) {
    }

    default void onProgress(DownloadTask task, long currentOffset, long totalLength) {
    }

    default void onCompleted(DownloadTask task) {
    }

    default void onError(DownloadTask task, Exception e) {
    }

    default void onCanceled(DownloadTask task) {
    }

    /**
     * Called last, after whichever outcome callback applied, so it suits cleanup that must run on
     * every ending.
     */
    default void onTaskEnd(DownloadTask task) {
    }
}
