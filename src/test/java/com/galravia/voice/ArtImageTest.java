/*
 * Drives the image screens against the local StubServer. ArtMainActivity builds an ArtGet2 request
 * from the prompt, style and size tab. CreatingActivity shows progress and hands the answer to
 * ResultActivity, which loads the image and saves it to MediaStore. Other tests cover blank
 * prompts, the size tabs, the settings path and the tip screen. The server is reset before each
 * test, and afterwards Glide and OkDownload are released so the next test's application can set
 * them up again.
 */
package com.galravia.voice;

import static com.galravia.voice.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import stubs.server.StubServer;
import unnamed.GameBuyDialog;

/** The image screens: the prompt screen, the image service through CreatingActivity, the result, settings and tips. */
@RunWith(RobolectricTestRunner.class)
public class ArtImageTest {

    @Before
    public void setUp() {
        // Clears the server's state before each test, so no test sees another's requests.
        StubServer.start().reset();
    }

    @After
    public void tearDown() throws Exception {
        // Glide keeps a process-wide instance tied to the previous application; tearing it down
        // lets the next test build a fresh one.
        Glide.tearDown();
        TestHost.releaseOkDownload();
    }

    static ArtMainActivity artMain() {
        // setup() runs create, start and resume; idling the main looper then lets posted work such
        // as list binding finish before views are inspected.
        ArtMainActivity activity = Robolectric.buildActivity(ArtMainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Clicks create and expects CreatingActivity to be started with the request under create_data,
     * so the returned ArtGet2 shows what the screen built without running the creation.
     */
    static ArtGet2 create(ArtMainActivity activity) {
        activity.createButton.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreatingActivity.class.getName(), intent.getComponent().getClassName());
        return (ArtGet2) intent.getSerializableExtra("create_data");
    }

    @Test
    public void createsAnImageShowsItAndSavesItToTheGallery() throws Exception {
        ArtMainActivity art = artMain();
        RecyclerView styles = art.findViewById(R.id.recycler_view);
        // Position 2 in the prompt list fills the prompt input with its text, as the next
        // assertion checks.
        styles.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("A city street at night in the rain", art.promptInput.getText().toString());
        RecyclerView pairs = art.findViewById(R.id.style_recycler_view);
        // Position 1's bottom image in the style list selects Watercolor, and the second tab
        // selects the size that later appears as 1024x1024 in the result text.
        pairs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.bottom_image_item).performClick();
        art.secondTab.performClick();
        ArtGet2 request = create(art);
        assertEquals("Watercolor", request.style);

        // The request travels into CreatingActivity as the same create_data extra the main screen
        // sent.
        CreatingActivity creating = Robolectric.buildActivity(CreatingActivity.class,
                new Intent().putExtra("create_data", request)).setup().get();
        // The stand-in may answer while the screen is still being set up, so the dialog is checked by its message.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(creating.getString(R.string.creating_image), shadowOf(progress).getMessage().toString());
        // waitFor polls until CreatingActivity finishes, which happens after it starts the result
        // screen; by then the progress dialog must be dismissed.
        waitFor(creating::isFinishing);
        assertFalse(progress.isShowing());
        Intent opened = shadowOf(creating).getNextStartedActivity();
        ArtImgStatusItemResponse2 result = (ArtImgStatusItemResponse2) opened.getSerializableExtra("result_data");
        assertEquals("A city street at night in the rain (Watercolor, 1024x1024)", result.text);

        ResultActivity activity = Robolectric.buildActivity(ResultActivity.class, opened).setup().get();
        assertEquals(result.text, ((TextView) activity.findViewById(R.id.text)).getText().toString());
        ImageView image = activity.findViewById(R.id.imageView);
        // The image loads asynchronously through Glide, so the test waits until the ImageView has
        // a drawable.
        waitFor(() -> image.getDrawable() != null);

        activity.findViewById(R.id.img_save).performClick();
        // The first save tap only asks for write permission and shows no toast; once the
        // permission is granted, the tv_save tap does the save.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.findViewById(R.id.tv_save).performClick();
        waitFor(() -> "Saved Album".equals(ShadowToast.getTextOfLatestToast()));
        // The saved image must be a MediaStore row under a DCIM relative path, no longer pending,
        // and backed by a non-empty file; only the first row is checked.
        try (Cursor row = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING, MediaStore.MediaColumns.DATA}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(0).startsWith("DCIM"));
            assertEquals(0, row.getInt(1));
            assertTrue(new File(row.getString(2)).length() > 0);
        }
    }

    @Test
    public void emptyPromptDoesNothingAndSizeTabsSetTheSize() {
        ArtMainActivity art = artMain();
        // A whitespace-only prompt counts as empty, so no activity is started.
        art.promptInput.setText("   ");
        art.createButton.performClick();
        assertNull(shadowOf(art).getNextStartedActivity());

        art.promptInput.setText("A red fox");
        ArtGet2 request = create(art);
        assertEquals("A red fox", request.prompt);
        // With nothing selected, the request defaults to the Realistic style at width 512.
        assertEquals("Realistic", request.style);
        assertEquals(512, request.width);
        // Each create call reads the current tab: the second tab gives height 1024, the third
        // gives width 1024, and the first brings the width back to 512.
        art.secondTab.performClick();
        assertEquals(1024, create(art).height);
        art.thirdTab.performClick();
        assertEquals(1024, create(art).width);
        art.firstTab.performClick();
        assertEquals(512, create(art).width);
    }

    @Test
    public void settingsButtonOpensSettings() {
        ArtMainActivity art = artMain();
        art.findViewById(R.id.more_action_button).performClick();
        // The more-actions button opens the purchase dialog, while the settings button starts
        // SettingActivity.
        assertTrue(ShadowDialog.getLatestDialog() instanceof GameBuyDialog);
        art.findViewById(R.id.setting_button).performClick();
        Intent intent = shadowOf(art).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), intent.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // The back button finishes SettingActivity.
        settings.findViewById(R.id.setting_back).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void tipShowsTheStyleAndOpensTheMainScreenWithIt() throws Exception {
        // The whole tip is passed as result_data, and its resId picks the drawable that is shown.
        SuImageInfo info = new SuImageInfo();
        info.tip = "Soft colours that run into each other";
        info.style = "Watercolor";
        info.resId = R.drawable.art_style4;
        TipShowActivity activity = Robolectric.buildActivity(TipShowActivity.class,
                new Intent().putExtra("result_data", info)).setup().get();
        assertEquals("Watercolor", ((TextView) activity.findViewById(R.id.style)).getText().toString());
        ImageView image = activity.findViewById(R.id.imageView);
        waitFor(() -> image.getDrawable() != null);
        // Cancel hands the same tip on to VoiceMainActivity and finishes the tip screen.
        activity.findViewById(R.id.tv_cancel).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VoiceMainActivity.class.getName(), intent.getComponent().getClassName());
        assertNotNull(intent.getSerializableExtra("result_data"));
        assertEquals(info.tip, ((SuImageInfo) intent.getSerializableExtra("result_data")).tip);
        assertTrue(activity.isFinishing());
    }
}
