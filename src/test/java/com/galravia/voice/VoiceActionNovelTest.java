/*
 * Drives the novel screen and its speaking screen through Robolectric against the stub server. The
 * helpers build the input the way a user would: `open` seeds the balance before the activity
 * exists, `add` and `type` go through the latest alert dialog's text field, and `next` presses
 * start and returns whatever intent that launched. The first test follows a whole run, charging
 * included. The others check the gates that keep start from launching: a blank chapter, a
 * subscriber over the balance, and a purchase that lifts the gate.
 */
package com.galravia.voice;

import static com.galravia.voice.TestHost.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

import stubs.server.StubServer;
import unnamed.AppConstants;
import unnamed.BillingClientWrapper;
import unnamed.GameBuyDialog;
import unnamed.JsonCacheStore;
import unnamed.PreferenceStore;

/**
 * ConscryptMode OFF keeps Robolectric from installing Conscrypt as the security provider, so the
 * stub server is reached through the JVM's default provider.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class VoiceActionNovelTest {

    @BeforeClass
    public static void server() {
        // Runs once for the class. The first test also calls StubServer.start() to read the keys
        // and premade voices that its assertions check after the run.
        StubServer.start();
    }

    /** The test host makes a new VoiceApplication per test in one process; OkDownload takes one singleton per process. */
    @After
    public void releaseOkDownload() {
        TestHost.releaseOkDownload();
    }

    /**
     * Writes the balance both to the application field and to PreferenceStore under "can_time"
     * before the activity is built, because the tests later assert on both. The subscriber flag
     * goes into isReady. The main looper is idled after setup so that work posted during creation
     * has run before the first click.
     */
    private VoiceActionNovelActivity open(int balance, boolean subscriber) {
        VoiceApplication app = VoiceApplication.getInstance();
        app.unusedCountN = balance;
        app.isReady = subscriber;
        PreferenceStore.putInt(app, "can_time", balance);
        VoiceActionNovelActivity activity = Robolectric.buildActivity(VoiceActionNovelActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Both adding and editing a chapter open an AlertDialog whose custom view is an EditText, so
     * this must follow the click that opened one. It fills that field, presses the positive button
     * and idles so the list updates.
     */
    private void type(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void add(Activity activity, String text) {
        activity.findViewById(R.id.add_item_view).performClick();
        type(text);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so this only
     * works while the few rows used here are all on screen.
     */
    private View child(RecyclerView list, int position, int id) {
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    /**
     * Gives null when start launched nothing, which is how the gate tests see a refusal.
     */
    private Intent next(Activity activity) {
        activity.findViewById(R.id.start_mix_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void chaptersAreSpokenInAVoiceAndTheirCharactersSpent() throws Exception {
        // Started on its own, as no screen opens it: no key list is loaded, so the default key speaks.
        VoiceApplication app = VoiceApplication.getInstance();
        StubServer.Key key = StubServer.start().keys.get(AppConstants.DEFAULT_KEY);
        long used = key.character_count;
        VoiceActionNovelActivity novel = open(1000, false);
        RecyclerView list = novel.findViewById(R.id.rv_normal);
        add(novel, "The first chapter.");
        add(novel, "The second chapter.");
        add(novel, "A chapter to drop.");
        // Dropping the third chapter leaves two, and only the second is then edited. The intent
        // should therefore carry the first text unchanged and the edited second.
        child(list, 2, R.id.item_delete_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        child(list, 1, R.id.edit_content_view).performClick();
        type("The second chapter, edited.");
        assertEquals(2, list.getAdapter().getItemCount());

        Intent intent = next(novel);
        // The chapters travel to the speaking screen as a serializable ArrayList under
        // "chapterData".
        ArrayList<AiVoiceNovelItem> chapters = (ArrayList<AiVoiceNovelItem>) intent.getSerializableExtra("chapterData");
        assertEquals("The second chapter, edited.", chapters.get(1).name);
        VoiceActionNovelNextActivity speaker = Robolectric.buildActivity(VoiceActionNovelNextActivity.class, intent).setup().get();
        RecyclerView voices = speaker.findViewById(R.id.voice_rv);
        // The voice list loads from the stub server off the main thread, so the test waits for
        // rows before clicking the first.
        waitFor(() -> voices.getAdapter().getItemCount() > 0);
        voices.findViewHolderForAdapterPosition(0).itemView.performClick();
        speaker.findViewById(R.id.start_view).performClick();
        // The test treats the speaking screen finishing as the end of the run before it checks the
        // charges.
        waitFor(speaker::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(speaker).getResultCode());
        // 18 + 27 = 45 characters. The dropped chapter costs nothing, so the key's count grows by
        // 45 and the balance goes from 1000 to 955, both in memory and in preferences.
        int spent = "The first chapter.".length() + "The second chapter, edited.".length();
        assertEquals(used + spent, key.character_count);
        assertEquals(1000 - spent, app.unusedCountN);
        assertEquals(1000 - spent, PreferenceStore.getInt(app, "can_time", 0));
        // Expects one saved file per chapter, in a cache folder named for the first premade voice
        // id. The first file's JSON points at audio over 1000 bytes, so real speech was written
        // rather than an empty file.
        File[] saved = new File(app.getCacheDir(), StubServer.start().premade.get(0).voice_id).listFiles();
        assertEquals(2, saved.length);
        assertTrue(new File(JsonCacheStore.INSTANCE.readItem(saved[0].getPath()).preview_url).length() > 1000);
        // Handing the speaker's OK result back to the novel screen must close it too.
        shadowOf(novel).receiveResult(intent, Activity.RESULT_OK, null);
        assertTrue(novel.isFinishing());
    }

    @Test
    public void blankChapterTextIsNotAdded() {
        // Three spaces count as blank: no row is added, start launches nothing, and the
        // add_to_next toast is shown.
        VoiceActionNovelActivity novel = open(1000, false);
        add(novel, "   ");
        assertEquals(0, ((RecyclerView) novel.findViewById(R.id.rv_normal)).getAdapter().getItemCount());
        assertNull(next(novel));
        assertEquals(novel.getString(R.string.add_to_next), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriberMayGoOverTheBalanceUpTo300Characters() {
        // With 100 left on a subscriber, 250 characters still pass and 350 do not. That matches
        // the 300-character limit in the test's name rather than an allowance added on top of the
        // balance, which would have let 350 through.
        VoiceActionNovelActivity novel = open(100, true);
        add(novel, "x".repeat(250));
        assertNotNull(next(novel));
        ((RecyclerView) novel.findViewById(R.id.rv_normal)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edit_content_view).performClick();
        type("x".repeat(350));
        assertNull(next(novel));
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameBuyDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void purchaseFromTheGateIsSaved() {
        // A zero balance refuses even 5 characters and shows the buy dialog. The purchase is
        // recorded before the button is pressed, so the billing flow finds it. The one_time_1000
        // product then brings the count to 1200 in both places, closes the dialog, and lets start
        // go through.
        VoiceActionNovelActivity novel = open(0, false);
        add(novel, "Hello");
        assertNull(next(novel));
        Dialog buy = ShadowDialog.getLatestDialog();
        assertTrue(buy instanceof GameBuyDialog);
        BillingClientWrapper.recordPurchaseForTests("one_time_1000", "inapp");
        buy.findViewById(R.id.btnPurchase).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1200, VoiceApplication.getInstance().unusedCountN);
        assertEquals(1200, PreferenceStore.getInt(novel, "can_time", 0));
        assertFalse(buy.isShowing());
        assertNotNull(next(novel));
    }
}
