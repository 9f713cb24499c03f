/*
 * Hosts a MusicRewardDialog with no layout of its own: the dialog shows 300 ms after creation, any
 * dismissal finishes the activity, and onDestroy releases it. Through the callback, saveMusicTime
 * writes VoiceApplication's shared musicTime to preferences under "music_time".
 */
package com.galravia.voice;

import android.content.DialogInterface;
import android.os.Bundle;

import unnamed.PreferenceStore;
import unnamed.ScreenUtil;

public class SubMusicCharActivity extends BaseActivity implements MusicRewardDialog.MusicRewardDialogCallback {
    public MusicRewardDialog musicDialog;

    @Override
    public void saveMusicTime() {
        // A failed write is only logged; the in-memory musicTime keeps its value.
        try {
            PreferenceStore.putInt(SubMusicCharActivity.this, "music_time", VoiceApplication.getInstance().musicTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDialogReady() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ScreenUtil.setTransparentStatusBar(SubMusicCharActivity.this);
        ScreenUtil.setLightStatusBar(SubMusicCharActivity.this);

        musicDialog = new MusicRewardDialog(SubMusicCharActivity.this);
        musicDialog.setCallback(this);

        musicDialog.setListener(new MusicRewardDialog.MusicRewardDialogListener() {
            @Override
            public void onAction() {

            }
        });

        musicDialog.bindActivity(SubMusicCharActivity.this);

        // Posted to the decor view so the dialog appears after onCreate returns.
        getWindow().getDecorView()
                .postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                musicDialog.show();
                            }
                        },
                        300);

        musicDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface arg0) {
                finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // musicDialog is set in onCreate, so onCreate must have run first.
        musicDialog.release();
    }
}
