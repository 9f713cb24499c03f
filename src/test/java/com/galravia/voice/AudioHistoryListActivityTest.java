/*
 * Tests the per-voice result history and the project list, both read from JSON files that
 * JsonCacheStore writes under the cache directory. Results go into a folder named by voice_id, and
 * cloned voices go into the sunvoice folder. The history test lists, opens and deletes records
 * through a confirm dialog, checking the files on disk after each step. Another test checks that
 * editing depends on VoiceApplication.isReady and that the rate button opens a VIEW intent.
 */
package com.galravia.voice;

import static com.galravia.voice.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Objects;

import unnamed.GameBuyDialog;
import unnamed.JsonCacheStore;

@RunWith(RobolectricTestRunner.class)
public class AudioHistoryListActivityTest extends ToolMedia {

    /**
     * Every item carries the name My voice, so rows are told apart only by content.
     */
    private static AiVoiceItemResponse item(String voiceId, String content) throws InterruptedException {
        AiVoiceItemResponse item = new AiVoiceItemResponse();
        item.voice_id = voiceId;
        item.name = "My voice";
        item.content = content;
        Thread.sleep(2); // the store names each record by its millisecond
        return item;
    }

    /**
     * Opens the history for one voice and waits until a child view is bound for every adapter
     * item, because row() searches only attached children.
     */
    private AudioHistoryListActivity openHistory(AiVoiceItemResponse voice) throws Exception {
        AudioHistoryListActivity activity = Robolectric.buildActivity(AudioHistoryListActivity.class,
                new Intent().putExtra("result_data", voice)).setup().get();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() == list.getAdapter().getItemCount());
        return activity;
    }

    /**
     * Returns the attached row whose record_text equals the content, and fails the test naming
     * that content if none matches.
     */
    private static View row(AudioHistoryListActivity activity, String content) {
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i).findViewById(R.id.record_text)).getText().toString().equals(content)) return list.getChildAt(i);
        }
        throw new AssertionError(content);
    }

    @Test
    public void listsOpensAndDeletesTheVoicesResults() throws Exception {
        AiVoiceItemResponse voice = item("voice-1", null);
        // Two results are saved for voice-1 and one for voice-2; only voice-1's two may be listed.
        for (String text : new String[]{"first", "second"}) JsonCacheStore.INSTANCE.saveToVoiceIdDir(item("voice-1", text), RuntimeEnvironment.getApplication());
        JsonCacheStore.INSTANCE.saveToVoiceIdDir(item("voice-2", "other voice"), RuntimeEnvironment.getApplication());
        AudioHistoryListActivity activity = openHistory(voice);
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.recycler_view)).getAdapter().getItemCount());

        // The magic button opens AIVoiceResultActivity with the tapped record as result_data.
        row(activity, "second").findViewById(R.id.magic_button).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(AIVoiceResultActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("second", ((AiVoiceItemResponse) opened.getSerializableExtra("result_data")).content);

        row(activity, "first").findViewById(R.id.delete_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.conform_delete_message), shadowOf(confirm).getMessage().toString());
        // The negative button cancels the delete, so both of voice-1's files remain.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        File dir = new File(activity.getCacheDir(), "voice-1");
        assertEquals(2, Objects.requireNonNull(dir.list()).length);

        row(activity, "first").findViewById(R.id.delete_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A confirmed delete removes both the row and its file; the single file left must still
        // hold second.
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildCount() == 1);
        assertEquals(1, Objects.requireNonNull(dir.list()).length);
        assertEquals("second", JsonCacheStore.INSTANCE.readItem(dir.listFiles()[0].getPath()).content);

        row(activity, "second").findViewById(R.id.delete_btn).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Once the last record goes, the empty view shows and the folder is empty.
        waitFor(() -> activity.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(0, Objects.requireNonNull(dir.list()).length);

        // A result saved on another screen shows on return, and the empty view goes.
        JsonCacheStore.INSTANCE.saveToVoiceIdDir(item("voice-1", "third"), RuntimeEnvironment.getApplication());
        // onResume is called directly to reload the list from disk.
        activity.onResume();
        waitFor(() -> ((RecyclerView) activity.findViewById(R.id.recycler_view)).getChildCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void editIsForSubscribersAndTheStoreLinkOpens() throws Exception {
        AiVoiceItemResponse voice = item("voice-1", null);
        AudioHistoryListActivity activity = openHistory(voice);
        // While isReady is false, edit shows the purchase dialog and starts nothing.
        activity.findViewById(R.id.header_edit_button).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameBuyDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Setting isReady on the shared application unlocks edit, which starts AIVoiceEditActivity
        // with this voice.
        VoiceApplication.getInstance().isReady = true;
        activity.findViewById(R.id.header_edit_button).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(AIVoiceEditActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("voice-1", ((AiVoiceItemResponse) edit.getSerializableExtra("result_data")).voice_id);

        // The rate button fires ACTION_VIEW with a non-empty data URI.
        activity.findViewById(R.id.rate_btn).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertFalse(store.getDataString().isEmpty());
    }

    @Test
    public void projectScreenListsClonedVoicesAndOpensOnesHistory() throws Exception {
        // One voice saved to the sunvoice folder must appear as a single row showing its name,
        // with the empty view gone.
        JsonCacheStore.INSTANCE.saveToSunvoiceDir(item("voice-1", null), RuntimeEnvironment.getApplication());
        VoiceProjectActivity activity = Robolectric.buildActivity(VoiceProjectActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.project_list);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.project_empty).getVisibility());
        assertEquals("My voice", ((TextView) list.getChildAt(0)).getText().toString());

        // Tapping a project opens its history, with the voice passed as result_data.
        list.getChildAt(0).performClick();
        Intent history = shadowOf(activity).getNextStartedActivity();
        assertEquals(AudioHistoryListActivity.class.getName(), history.getComponent().getClassName());
        assertEquals("voice-1", ((AiVoiceItemResponse) history.getSerializableExtra("result_data")).voice_id);
    }
}
