/*
 * Holds OkDownload tasks and their listeners, both keyed by task id, and starts them on request.
 * `enqueue` only records a pair. `start` looks the pair up, begins the download and turns
 * OkDownload's detailed events into the simpler DownloadListener calls. A task must be queued with
 * `enqueue` before `start` is called with its id.
 */
package unnamed;

import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4;
import com.liulishuo.okdownload.core.listener.assist.Listener4Assist;

import java.util.List;
import java.util.Map;

/**
 * Runs OkDownload tasks: a task is queued with its listener, then started by its id.
 */
public class DownloadManager {

    /**
     * Parallel maps keyed by task id; queuing a second task with the same id replaces both the
     * task and the listener.
     */
    private final SparseArray<DownloadTask> tasks = new SparseArray<>();
    private final SparseArray<DownloadListener> listeners = new SparseArray<>();

    public void enqueue(DownloadTask task, DownloadListener listener) {
        tasks.put(task.getId(), task);
        listeners.put(task.getId(), listener);
    }

    /**
     * Begins the download queued under this id. Connection-level and block-end events are dropped,
     * and only start, info, progress and end reach the listener.
     */
    public void start(int id) {
        DownloadTask task = tasks.get(id);
        DownloadListener listener = listeners.get(id);
        task.enqueue(new DownloadListener4() {
            @Override
            public void taskStart(@NonNull DownloadTask task) {
                listener.onTaskStart(task);
            }

            @Override
            public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
            }

            @Override
            public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
            }

            @Override
            public void infoReady(DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull Listener4Assist.Listener4Model model) {
                // Reports the block count, the bytes already present and the total size once the
                // server info is known. On a resumed download the offset is above zero.
                listener.onConnected(task, info.getBlockCount(), info.getTotalOffset(), info.getTotalLength());
            }

            @Override
            public void progressBlock(DownloadTask task, int blockIndex, long currentBlockOffset) {
                // The total is 0 while the task has no info yet, so a listener computing a
                // percentage must guard against dividing by zero.
                listener.onBlockProgress(task, blockIndex, currentBlockOffset, task.getInfo() == null ? 0 : task.getInfo().getTotalLength());
            }

            @Override
            public void progress(DownloadTask task, long currentOffset) {
                listener.onProgress(task, currentOffset, task.getInfo() == null ? 0 : task.getInfo().getTotalLength());
            }

            @Override
            public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info) {
            }

            @Override
            public void taskEnd(DownloadTask task, EndCause cause, @Nullable Exception realCause, @NonNull Listener4Assist.Listener4Model model) {
                // COMPLETED and CANCELED get their own callbacks. Every other cause counts as an
                // error and passes on the underlying exception, which can be null.
                if (cause == EndCause.COMPLETED) {
                    listener.onCompleted(task);
                } else if (cause == EndCause.CANCELED) {
                    listener.onCanceled(task);
                } else {
                    listener.onError(task, realCause);
                }
                // Runs after the outcome callback whatever the end cause.
                listener.onTaskEnd(task);
            }
        });
    }
}
