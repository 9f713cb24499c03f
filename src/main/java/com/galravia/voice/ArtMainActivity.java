/*
 * Builds the art-creation screen: a prompt field, size tabs, a horizontal strip of style labels
 * and a horizontal strip of paired style images. Clicks write into shared state (sizeIndex, the
 * pair adapter's selected position and each pair's top flag). The create button reads that state
 * to fill an ArtGet2 and hand it to CreatingActivity under the "create_data" extra. onCreate must
 * run first, since it assigns the views and adapters that every listener uses and loads both style
 * lists once. The menu dialog made there is attached to the activity and released in onDestroy.
 */
package com.galravia.voice;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityCallbacks;
import unnamed.DensityUtil;
import unnamed.GameBuyDialog;
import unnamed.PairAdapter;
import unnamed.ScreenUtil;
import unnamed.StyleAdapter;

public class ArtMainActivity extends BaseActivity implements View.OnClickListener, GameBuyDialog.PurchaseListener {

    /**
     * Label-only styles for the upper strip; the style adapter's click handler reads this list by
     * position, so its order must match what was passed to setItems.
     */
    public ArrayList<SuInfo> styleInfos = new ArrayList<>();
    /**
     * Style images grouped two per column; each entry's top flag records which half is chosen, and
     * the pair adapter's selected position indexes this list.
     */
    public ArrayList<SuInfoItem> styleItems = new ArrayList<>();
    public PairAdapter pairAdapter;
    /**
     * 0 selects 512x512 and 1 selects 1024x1024 when the create button builds its request.
     */
    public int sizeIndex = 0;
    public AppCompatTextView firstTab, secondTab, thirdTab;
    public View clearButton;
    public AppCompatEditText promptInput;
    public LinearLayout createButton;

    public ActivityCallbacks menuDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onPurchased() {
    }

    /**
     * Appends one SuInfo per label from style_item_array without clearing first, so a second call
     * would duplicate every entry; onCreate calls it once.
     */
    public final ArrayList<SuInfo> loadStyleInfos() {

        String[] labels = getResources().getStringArray(R.array.style_item_array);

        for (int i = 0; i < labels.length; i++) {

            SuInfo suInfo = new SuInfo();
            suInfo.showName = labels[i];
            styleInfos.add(suInfo);
        }

        return styleInfos;
    }

    /**
     * Builds image styles from style_pair_array and the 16 drawables in matching order, then
     * groups consecutive entries into columns. With 16 labels, items 0 and 1 form column 0 and
     * items 2 and 3 form column 1, giving 8 columns. The label array needs an even count of at
     * most 16, since images.get(i) and allItems.get(i+1) throw past the end. styleItems is
     * appended to, not cleared.
     */
    public final ArrayList<SuInfoItem> loadStyleItems() {

        ArrayList<SuInfo> allItems = new ArrayList<>();

        String[] labels = getResources().getStringArray(R.array.style_pair_array);

        List<Integer> images = new ArrayList<Integer>();
        images.add(R.drawable.art_style1);
        images.add(R.drawable.art_style2);
        images.add(R.drawable.art_style3);
        images.add(R.drawable.art_style4);
        images.add(R.drawable.art_style5);
        images.add(R.drawable.art_style6);
        images.add(R.drawable.art_style7);
        images.add(R.drawable.art_style8);
        images.add(R.drawable.art_style9);
        images.add(R.drawable.art_style10);
        images.add(R.drawable.art_style11);
        images.add(R.drawable.art_style12);
        images.add(R.drawable.art_style13);
        images.add(R.drawable.art_style14);
        images.add(R.drawable.art_style15);
        images.add(R.drawable.art_style16);

        for (int i = 0; i < labels.length; i++) {

            SuInfo suInfo = new SuInfo();
            suInfo.resId = images.get(i);
            suInfo.showName = labels[i];
            allItems.add(suInfo);
        }

        // Stepping by two puts index i on top and i+1 below in each column.
        for (int i=0; i<allItems.size(); i=i+2) {

            SuInfoItem suInfoItem = new SuInfoItem();
            suInfoItem.topInfo = allItems.get(i);
            suInfoItem.bottomInfo = allItems.get(i+1);
            styleItems.add(suInfoItem);
        }
        return styleItems;
    }

    /**
     * Puts all three tabs back to the unselected background and text color; each tab listener
     * calls this before highlighting its own tab, so only one looks selected.
     */
    public final void resetTabStyles() {

        this.firstTab.setBackgroundResource(R.drawable.choice_tab_layer_f);
        this.secondTab.setBackgroundResource(R.drawable.choice_tab_layer_f);
        this.thirdTab.setBackgroundResource(R.drawable.choice_tab_layer_f);

        this.firstTab.setTextColor(ContextCompat.getColor(ArtMainActivity.this, R.color.very_dark_cyan));
        this.secondTab.setTextColor(ContextCompat.getColor(ArtMainActivity.this, R.color.very_dark_cyan));
        this.thirdTab.setTextColor(ContextCompat.getColor(ArtMainActivity.this, R.color.very_dark_cyan));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_art_main);
        ScreenUtil.setTransparentStatusBar(this);

        ScreenUtil.makeNavigationBarTransparent(this);

        View headerBar = findViewById(R.id.header_bar);
        ViewGroup.LayoutParams layoutParams = headerBar.getLayoutParams();
        int statusBarHeight = ScreenUtil.getStatusBarHeight(this); //状态栏层的高度
        // The header is the status-bar height plus 24dp, so its content sits below the transparent
        // status bar.
        layoutParams.height = statusBarHeight + DensityUtil.dpToPx(24.0F);

        firstTab = findViewById(R.id.first_tab);
        secondTab = findViewById(R.id.second_tab);
        thirdTab = findViewById(R.id.third_tab);

        // The first tab starts highlighted to match the initial sizeIndex of 0.
        this.firstTab.setBackgroundResource(R.drawable.choice_tab_layer);
        this.firstTab.setTextColor(ContextCompat.getColor(ArtMainActivity.this, R.color.white));

        firstTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                resetTabStyles();
                firstTab.setBackgroundResource(R.drawable.choice_tab_layer);
                firstTab.setTextColor(ContextCompat.getColor(ArtMainActivity.this, R.color.white));
                sizeIndex = 0;
            }
        });
        secondTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                resetTabStyles();
                secondTab.setBackgroundResource(R.drawable.choice_tab_layer);
                secondTab.setTextColor(ContextCompat.getColor(ArtMainActivity.this, R.color.white));
                sizeIndex = 1;
            }
        });

        findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                startActivity(new Intent(ArtMainActivity.this, SettingActivity.class));
            }
        });


        // Created and attached here, shown by the more-actions button, and released in onDestroy.
        menuDialog = new ActivityCallbacks(this);
        menuDialog.attachView(this);

        findViewById(R.id.more_action_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                menuDialog.show();
            }
        });

        this.createButton = findViewById(R.id.btn_create);

        this.createButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A blank or whitespace-only prompt does nothing; the TextWatcher below gives the
                // button a different background in that state.
                if (promptInput.getText().toString().trim().length() == 0) return;

                // The selected column and its top flag decide the style name: if the lower image
                // of column 3 was tapped, item.top is false and bottomInfo's name is sent.
                SuInfoItem item = styleItems.get(pairAdapter.getSelectedPosition());
                String style = item.top?item.topInfo.showName:item.bottomInfo.showName;

                ArtGet2 createData = new ArtGet2();
                createData.prompt = promptInput.getText().toString().trim();
                createData.style = style;
                // Maps the tab choice to a square pixel size.
                switch (sizeIndex) {
                    case 0:
                        createData.width = 512;
                        createData.height = 512;
                        break;
                    case 1:
                        createData.width = 1024;
                        createData.height = 1024;
                        break;
                }

                Intent createIntent = new Intent(ArtMainActivity.this, CreatingActivity.class);
                createIntent.putExtra("create_data", createData);
                startActivity(createIntent);
            }
        });

        this.clearButton = findViewById(R.id.clear_icon);
        this.promptInput = findViewById(R.id.prompt_input);

        this.clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                promptInput.setText("");
            }
        });

        promptInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Runs on every edit, including setText from the clear button and the style strip,
                // so clear-button visibility and the create-button background always follow
                // whether the trimmed text is empty.
                if (promptInput.getText().toString().trim().length() == 0) {

                    clearButton.setVisibility(View.GONE);
                    createButton.setBackgroundResource(R.drawable.auth_view_style);
                } else {

                    clearButton.setVisibility(View.VISIBLE);
                    createButton.setBackgroundResource(R.drawable.choice_tab_layer);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        RecyclerView recyclerView = this.findViewById(R.id.recycler_view);
        StyleAdapter styleAdapter = new StyleAdapter(this);
        recyclerView.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(styleAdapter);
        // loadStyleInfos fills styleInfos, the same list the click handler below reads by
        // position.
        styleAdapter.setItems(loadStyleInfos());
        styleAdapter.setOnItemClickListener(new StyleAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                styleAdapter.setSelectedPosition(position);
                styleAdapter.notifyDataSetChanged();
                // Replaces the prompt with the tapped style's label, which also fires the
                // TextWatcher.
                promptInput.setText(styleInfos.get(position).showName);
            }
        });

        RecyclerView recycler_view = findViewById(R.id.style_recycler_view);
        int screenWidth = ScreenUtil.getScreenWidth(this);
        // Each pair column is 30% of the screen width after 60dp is taken off: if dpToPx(60) gives
        // 180 on a 1080-pixel screen, 900 remains and columns are 270 pixels wide.
        screenWidth = (screenWidth - DensityUtil.dpToPx(60.0F));
        int per_width = (int)(screenWidth * 0.3);

        pairAdapter = new PairAdapter(this, per_width);
        recycler_view.setLayoutManager(
                new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recycler_view.setAdapter(pairAdapter);
        pairAdapter.setItems(loadStyleItems());
        RecyclerView.ItemAnimator animator = recycler_view.getItemAnimator();
        // A zero change duration makes notifyItemChanged redraw the selection without a crossfade.
        animator.setChangeDuration(0L);
        pairAdapter.setOnItemClickListener(new PairAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The clicked view's id tells which half of the column was tapped; any view other
                // than the top image counts as the bottom.
                boolean isTopSelected = view.getId() == R.id.top_image_item;
                int beforePosition = pairAdapter.getSelectedPosition();
                SuInfoItem item = styleItems.get(position);

                // Only the newly selected pair's top flag is written; the previously selected pair
                // keeps its old flag, which the create button never reads because it uses only the
                // selected position.
                item.top = isTopSelected;
                pairAdapter.setSelectedPosition(position);
                // Notifying just the old and new positions redraws the two columns whose selection
                // changed instead of the whole list.
                pairAdapter.notifyItemChanged(beforePosition);
                pairAdapter.notifyItemChanged(position);
            }
        });

        // Selects the top image of the first column by default, so the create button always has a
        // style; this needs at least one pair.
        SuInfoItem suInfoItem = styleItems.get(0);
        suInfoItem.top = true;
        pairAdapter.setSelectedPosition(0);
        pairAdapter.notifyItemChanged(0);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the attachView call in onCreate.
        menuDialog.release();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
