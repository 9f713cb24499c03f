/*
 * Shows a small dialog with two choices and reports the tapped one to the listener as a position
 * number, 0 or 1. The dialog closes itself before reporting.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import com.galravia.voice.R;

/**
 * Asks whether the sample comes from a video (position 0) or an audio file (position 1).
 */
public class FileChooserDialog extends Dialog {
    private OnOptionSelectedListener listener;

    public interface OnOptionSelectedListener {
        void onOptionSelected(int position);
    }

    public FileChooserDialog(Activity activity) {
        super(activity);
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two option views exist only after the layout is set, so the click handlers must be
        // attached after this line.
        setContentView(R.layout.dialog_file_chooser);
        findViewById(R.id.choose_video).setOnClickListener(v -> choose(0));
        findViewById(R.id.choose_audio).setOnClickListener(v -> choose(1));
    }

    /**
     * Dismisses first, so a listener that opens a picker or another dialog does not sit under this
     * one. The listener must be set before the dialog is shown.
     */
    private void choose(int position) {
        dismiss();
        listener.onOptionSelected(position);
    }
}
