package com.galravia.voice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The dub clone screen, opened from the dubbing list: separate audio and video pickers, no recorder, no text to speak
 * (it stops once the clone is stored); its shared jobs are in CloneScreens.
 */
public class AIDubVoiceActivityTest extends CloneScreens<AIDubVoiceActivity> {
    public AIDubVoiceActivityTest() {
        super(AIDubVoiceActivity.class, "audioPath",
                new int[]{R.id.w, 0, 0, R.id.B, R.id.C, 0, R.id.G, R.id.k0, R.id.p0, R.id.Y0, R.id.z, R.id.D1},
                new int[]{R.string.d, R.string.e, 0, R.string.X}, R.string.Z, R.string.Y);
    }

    @Override
    void assertBalanceGate(AIDubVoiceActivity activity) {
    }

    @Test
    public void dubbingListOpensThisScreen() {
        VoiceActionDubbingActivity list = Robolectric.buildActivity(VoiceActionDubbingActivity.class).setup().get();
        list.findViewById(R.id.r).performClick();
        assertEquals(AIDubVoiceActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void maleAndFemalePickersSetTheNames() {
        AIDubVoiceActivity a = start();
        a.findViewById(R.id.T).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("Daniel", text(a, R.id.R));
        a.findViewById(R.id.U).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals("Alice", text(a, R.id.S));
        assertEquals("Daniel", app.maleVoiceName);
        assertEquals("Alice", app.femaleVoiceName);
    }
}
