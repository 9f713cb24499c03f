/*
 * Sets up a screen whose back button finishes it, hides the R.id.x1 view and commits one fragment
 * transaction in onCreate. showMenuDialog shows the CharRewardDialog built in onCreate, so it
 * works only after onCreate has run. The dialog's callback methods do nothing, and the dialog is
 * released in onDestroy.
 */
package com.galravia.voice;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import unnamed.ScreenUtil;

/**
 * Screen that hosts ProjectFragment in the R.id.J container and keeps a CharRewardDialog for the menu.
 */
public class VoiceProjectActivity extends BaseActivity {

    public CharRewardDialog menuDialog;
    public ProjectFragment projectFragment;
    public FragmentManager fragmentManager;
    public FragmentTransaction fragmentTransaction;

    public void showMenuDialog() {
        // menuDialog is null until onCreate runs.
        menuDialog.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.k);

        ScreenUtil.setTransparentStatusBar(VoiceProjectActivity.this);
        ScreenUtil.setLightStatusBar(VoiceProjectActivity.this);

        findViewById(R.id.d).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        menuDialog = new CharRewardDialog(VoiceProjectActivity.this);
        menuDialog.setCallback(new CharRewardDialog.CharRewardDialogCallback() {
            @Override
            public void showRewardedAdOrLoad() {

            }

            @Override
            public void saveCanTime() {

            }
        });
        menuDialog.bindActivity(VoiceProjectActivity.this);

        findViewById(R.id.x1).setVisibility(View.GONE);

        // The transaction is kept in a field after commit; it cannot be committed a second time.
        fragmentManager = getSupportFragmentManager();
        fragmentTransaction = fragmentManager.beginTransaction();

        projectFragment = new ProjectFragment();
        // replace removes any fragment already in the container, including one the system restored
        // when the activity was recreated, so only the new ProjectFragment remains.
        fragmentTransaction.replace(R.id.J, projectFragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        menuDialog.release();
    }
}
