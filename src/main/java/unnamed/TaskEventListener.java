/*
 * Callbacks for a download task's lifecycle: its start, the opening of a connection with saved
 * breakpoint info, a failed resume with its cause, and its end with cause and exception.
 */
package unnamed;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

public interface TaskEventListener {
    void onTaskEnd(DownloadTask task, EndCause cause, Exception e);
    void onTaskStart(DownloadTask task);
    void onResumeFailed(DownloadTask task, BreakpointInfo info, ResumeFailedCause resumeCause);
    void onConnectStarted(DownloadTask task, BreakpointInfo info);
}
