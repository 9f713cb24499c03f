/*
 * Records a microphone sample into an AAC file in MPEG-4 form in the app's cache directory and
 * reports its path. setOnRecordListener stores the listener and shows the dialog, whose single
 * toggle calls start on the first tap and stop on the next. A non-null recorder field marks a
 * recording in progress; stop releases it, dismisses the dialog and then hands the path to the
 * listener.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.widget.TextView;

import com.galravia.voice.R;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice sample with the microphone; setting the listener opens it, and the listener hears the file's path.
 */
public class RecordDialog extends Dialog {
    private final Activity activity;
    private OnRecordListener listener;
    private MediaRecorder recorder;
    private String path;

    public interface OnRecordListener {
        void onRecorded(String path);
    }

    public RecordDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setOnRecordListener(OnRecordListener listener) {
        this.listener = listener;
        show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_record);
        TextView button = findViewById(R.id.record_toggle);
        button.setOnClickListener(v -> {
            // Null means idle, and stop sets it back to null, so each tap alternates between
            // starting and stopping.
            if (recorder == null) {
                start();
                button.setText(R.string.record_stop);
            } else {
                stop();
            }
        });
    }

    private void start() {
        // The name is REC_ plus the current epoch milliseconds, so each recording gets its own
        // file.
        path = new File(activity.getCacheDir(), "REC_" + System.currentTimeMillis() + ".m4a").getAbsolutePath();
        recorder = new MediaRecorder();
        // MediaRecorder needs the source, format, encoder and output file set in this order before
        // prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(path);
        try {
            recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
        recorder.start();
    }

    private void stop() {
        recorder.stop();
        recorder.release();
        recorder = null;
        dismiss();
        listener.onRecorded(path);
    }
}
