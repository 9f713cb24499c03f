/*
 * Lists past music results, received as an ArrayList under "result_data", in a RecyclerView with a
 * banner ad below. Tapping an item opens AIVoiceMusicResultActivity2 with that item under the same
 * key.
 */
package com.galravia.voice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

import unnamed.AdConfig;
import unnamed.ScreenUtil;

public class MusicHistoryListActivity extends BaseActivity implements MusicRewardDialog.MusicRewardDialogCallback {

  public RecyclerView recyclerView;
  public MusicHistoryAdapter adapter;
  /**
   * The empty list is replaced in onCreate by the intent's list, which both the adapter and the
   * click handler then use.
   */
  public ArrayList<AIMusicListItemResponse> results = new ArrayList<AIMusicListItemResponse>();

  /**
   * The banner's unit id comes from AdConfig.
   */
  public String getAdUnitId() {
    return AdConfig.bannerAdUnitId;
  }

  @Override
  public void saveMusicTime() {
  }

  @Override
  public void onDialogReady() {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.C);


    ScreenUtil.setTransparentStatusBar(this);
    ScreenUtil.setLightStatusBar(this);
    View statusContainer = findViewById(R.id.U0);
    statusContainer.getLayoutParams().height = ScreenUtil.getStatusBarHeight(this);
    findViewById(R.id.d).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MusicHistoryListActivity.this.finish();
      }
    });
    recyclerView = findViewById(R.id.v0);
    adapter = new MusicHistoryAdapter(this);
    recyclerView.setLayoutManager(new LinearLayoutManager(this));
    recyclerView.setAdapter(adapter);

    // This is the same list object later passed to setItems, so a clicked position indexes the
    // item the adapter shows.
    results = (ArrayList<AIMusicListItemResponse>) getIntent().getSerializableExtra("result_data");
    adapter.setOnItemClickListener(new MusicHistoryAdapter.OnItemClickListener() {
      @Override
      public void onItemClick(View view, int position) {

        Intent intent = new Intent(MusicHistoryListActivity.this, AIVoiceMusicResultActivity2.class);
        // Passes the single Serializable item, which the result screen reads under the same
        // "result_data" key.
        intent.putExtra("result_data", results.get(position));
        MusicHistoryListActivity.this.startActivity(intent);
      }

      @Override
      public void onItemLongClick(View view, int position) {

      }
    });
    adapter.setItems(results);

    // Builds the banner in code with the fixed BANNER size, adds it to the container, then
    // requests an ad.
    AdView mAdView = new AdView(this);
    mAdView.setAdSize(AdSize.BANNER);
    mAdView.setAdUnitId(getAdUnitId());
    FrameLayout adContainerView = findViewById(R.id.b);
    adContainerView.addView(mAdView);
    AdRequest adRequest = new AdRequest.Builder().build();
    mAdView.loadAd(adRequest);

  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }
}
