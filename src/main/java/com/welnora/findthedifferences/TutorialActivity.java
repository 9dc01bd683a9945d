/*
 * Runs a paged tutorial: each pager page pairs an entry of imageIds with the matching entry of
 * titleIds, and a row of dots tracks every page but the last. onCreate binds the views and wires
 * the pager before reading the selected level. Reaching the last page, tapping finish, or tapping
 * close all go through finishWithResult, which hands back the level read at start.
 */
package com.welnora.findthedifferences;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.l;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

public class TutorialActivity extends BaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Kept in step with titleIds: index i of each array describes the same page.
     */
    private final int[] imageIds = new int[]{
            R.drawable.tutorial_tap,
            R.drawable.tutorial_double_tap,
            R.drawable.tutorial_differences_counter,
            R.drawable.tutorial_lives_counter,
            R.drawable.tutorial_hint,
            R.drawable.tutorial_zoom_in_out,
            R.drawable.tutorial_pause,
            R.drawable.tutorial_level_finish,
            R.drawable.tutorial_levels_medals,
            R.drawable.icon_navigation_check};
    private final int[] titleIds = new int[]{
            R.string.tutorial_tap,
            R.string.tutorial_double_tap,
            R.string.tutorial_differences_counter,
            R.string.tutorial_lives_counter,
            R.string.tutorial_hint,
            R.string.tutorial_zoom_in_out,
            R.string.tutorial_pause,
            R.string.tutorial_level_finish,
            R.string.tutorial_levels_medals,
            R.string.tutorial_last};
    private ViewPager pager;
    private TutorialPagerAdapter pagerAdapter;
    private LinearLayout dotsLayout;
    private ImageView[] dots;
    /**
     * Index of the last page, which is also the number of dots; set in setupDots.
     */
    private int count;
    private l nextButton;
    private l finishButton;
    /**
     * Null when the activity was started without extras, which makes the result cancelled.
     */
    private Integer levelSelected;

    private void onBackClick(View view) {
        onBackPressed();
        onExit();
    }

    private void onCloseClick(View view) {
        finishWithResult();
        onExit();
    }

    private void onNextClick(View view) {
        // Moves one page forward; the wrap to page 0 is taken only when the pager already sits on
        // the last page.
        pager.setCurrentItem((pager.getCurrentItem() < count) ? pager.getCurrentItem() + 1 : 0);
    }

    private void setupDots() {
        // The last page has no dot; selecting it finishes the tutorial
        count = pagerAdapter.getCount() - 1;
        dots = new ImageView[count];

        for (int i = 0; i < count; i++) {

            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tutorial_nonselected_item_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(4, 0, 4, 0);

            dotsLayout.addView(dots[i], params);

        }

        dots[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tutorial_selected_item_dot));
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // not used
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // not used
    }

    @Override
    public void onPageSelected(int position) {
        // Arriving on the page past the last dot ends the activity at once, so dots[position] is
        // never read out of range.
        if (position == this.count) {
            finishWithResult();
        } else {
            for (int i = 0; i < count; i++) {
                dots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tutorial_nonselected_item_dot));
            }
            dots[position].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.tutorial_selected_item_dot));
            // On the last dotted page, for example position 8 with count 9, finish replaces next.
            if (position + 1 == this.count) {
                nextButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.GONE);
            }
        }
    }

    public void onExit() {
    }

    @Override
    public void onClick(View v) {
        // Any other view registered here, in practice the next button, advances the pager like
        // onNextClick.
        if (v.getId() == finishButton.getId()) {
            finishWithResult();
        } else {
            pager.setCurrentItem((pager.getCurrentItem() < count) ? pager.getCurrentItem() + 1 : 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        // bindViews must run after setContentView, because it looks up the pager, buttons and dots
        // layout in that layout.
        bindViews((ConstraintLayout) findViewById(R.id.activity_tutorial));

        // The state bundle is read only when a level was saved in it; otherwise the launch intent,
        // which survives a recreation, is read again.
        Bundle extras = savedInstanceState != null && savedInstanceState.containsKey("LEVEL_SELECTED") ? savedInstanceState : null;
        if (extras == null) {
            extras = getIntent().getExtras();
            if (extras == null) {
                levelSelected = null;
            } else {
                // Bundle.getInt returns 0 when the extras exist but lack the key, so the level is
                // then 0 rather than null.
                levelSelected = extras.getInt("LEVEL_SELECTED");
            }
        } else {
            levelSelected = extras.getInt("LEVEL_SELECTED");
        }
        ((Button) findViewById(R.id.tutorial_button_back)).setOnClickListener(v -> onBackClick(v));
        ((Button) findViewById(R.id.tutorial_button_close)).setOnClickListener(v -> onCloseClick(v));
    }

    public void finishWithResult() {
        Intent i = new Intent();
        // The extra is attached even when null, but the intent is returned only with RESULT_OK.
        i.putExtra("LEVEL_SELECTED", levelSelected);
        if (levelSelected != null) {
            setResult(RESULT_OK, i);
        } else {
            setResult(RESULT_CANCELED);
        }
        super.finish();
    }

    public void bindViews(View rootView) {
        pager = rootView.findViewById(R.id.pager_introduction);
        nextButton = rootView.findViewById(R.id.btn_next);
        finishButton = rootView.findViewById(R.id.btn_finish);
        dotsLayout = rootView.findViewById(R.id.viewPagerCountDots);

        nextButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        pagerAdapter = new TutorialPagerAdapter(this, imageIds, titleIds, v -> onNextClick(v));

        pager.setAdapter(pagerAdapter);
        // Page 0 is set before the listener is added, so onPageSelected is not called for it;
        // setupDots marks dot 0 itself.
        pager.setCurrentItem(0);
        pager.addOnPageChangeListener(this);

        setupDots();
    }
}
