package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

/**
 * Asks for a text and hands it, with the position it edits (-1 for a new one), to the listener.
 */
public class TextInputDialog {

    private final Context context;

    public TextInputDialog(Context context) {
        this.context = context;
    }

    public void showEditor(final int idx, String text, final OnTextSubmitListener listener) {
        final EditText edit = new EditText(context);
        edit.setText(text);
        new AlertDialog.Builder(context).setView(edit)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> listener.onTextSubmitted(idx, edit.getText().toString()))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public interface OnTextSubmitListener {
        void onTextSubmitted(int idx, String content);
    }
}
