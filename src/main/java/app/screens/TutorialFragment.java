/*
 * Walks the player through a paged tutorial with a row of dot indicators under it. newInstance
 * stores the calling screen, an optional level and a game mode as arguments, and onCreate reads
 * them back. onCreateView inflates the layout, lets bindViews wire the pager, adapter and dots,
 * and shows either the back or the close button depending on whether a level was chosen.
 * onPageSelected moves the highlighted dot and swaps next for finish on the last dotted page;
 * reaching the final page, or pressing finish, back or close, leads to finishTutorial, which opens
 * the chosen level, the settings screen or the previous screen.
 */
package app.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.welnora.findthedifferences.BaseActivity;
import com.welnora.findthedifferences.R;
import com.welnora.findthedifferences.RoundState;

import app.adapters.TutorialPagerAdapter;

public class TutorialFragment extends BaseFragment implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * pageImages and pageTitles both hold ten entries in matching order and are passed together to
     * the pager adapter.
     */
    private final int[] pageImages = new int[] {
            R.drawable.tutorial_tap,
            R.drawable.tutorial_double_tap,
            R.drawable.tutorial_differences_counter,
            R.drawable.tutorial_lives_counter,
            R.drawable.tutorial_hint,
            R.drawable.tutorial_zoom_in_out,
            R.drawable.tutorial_pause,
            R.drawable.tutorial_level_finish,
            R.drawable.tutorial_levels_medals,
            R.drawable.icon_navigation_check,
    };

    private final int[] pageTitles = new int[] {
            R.string.tutorial_tap,
            R.string.tutorial_double_tap,
            R.string.tutorial_differences_counter,
            R.string.tutorial_lives_counter,
            R.string.tutorial_hint,
            R.string.tutorial_zoom_in_out,
            R.string.tutorial_pause,
            R.string.tutorial_level_finish,
            R.string.tutorial_levels_medals,
            R.string.tutorial_last
    };

    /**
     * These three fields are only filled in onCreate when arguments are present.
     */
    private BaseActivity.Screen lastScreen;
    private Integer levelSelected;
    private RoundState.GameMode levelType;

    private TutorialPagerAdapter pagerAdapter;
    /**
     * One dot per page except the last, created in addDots.
     */
    private ImageView[] dotViews;
    private int dotCount;

    private ViewPager pager;
    private AppCompatImageButton nextButton;
    private AppCompatImageButton finishButton;
    private LinearLayout dotsLayout;

    private void onBackClicked(View v) {
        this.finishTutorial();
    }

    private void onCloseClicked(View v)
    {
        this.finishTutorial();
    }

    /**
     * Handed to the pager adapter in bindViews as its page click callback.
     */
    private void showNextPage(View v) {
        // Moves one page forward while the current page is below dotCount; otherwise it wraps to
        // page 0.
        pager.setCurrentItem(pager.getCurrentItem() < dotCount ? pager.getCurrentItem() + 1 : 0);
    }

    public static TutorialFragment newInstance(BaseActivity.Screen lastScreen, Integer levelSelected, RoundState.GameMode levelType) {
        TutorialFragment fragment = new TutorialFragment();
        Bundle args = new Bundle();
        // Only non-null values are stored. onCreate then reads a missing LAST_SCREEN or LEVEL_TYPE as 0,
        // and a missing LEVEL_SELECTED as -1.
        if (lastScreen != null) args.putInt("LAST_SCREEN", lastScreen.getId());
        if (levelSelected != null) args.putInt("LEVEL_SELECTED", levelSelected);
        if (levelType != null) args.putInt("LEVEL_TYPE", levelType.getCode());
        fragment.setArguments(args);
        return fragment;
    }

    private void addDots() {
        // The last page gets no dot; reaching it closes the tutorial
        dotCount = pagerAdapter.getCount() - 1;
        // With ten pages, dotCount is 9 and the dots cover positions 0 to 8. At least two pages
        // are needed, or dotViews[0] below has nothing to index.
        dotViews = new ImageView[dotCount];

        for(int i = 0; i < dotCount; i++) {
            dotViews[i] = new ImageView(requireContext());
            dotViews[i].setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.tutorial_nonselected_item_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // setMargins takes pixels, so the 4 is not scaled for screen density.
            params.setMargins(4, 0, 4, 0);

            dotsLayout.addView(dotViews[i], params);
        }

        // The first dot starts selected to match the pager, which bindViews sets to item 0.
        dotViews[0].setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.tutorial_selected_item_dot));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (this.getArguments() != null) {
            lastScreen = BaseActivity.Screen.fromId(this.getArguments().getInt("LAST_SCREEN"));
            // -1 marks that no level was chosen; onCreateView and finishTutorial both test for a value above
            // -1.
            levelSelected = this.getArguments().getInt("LEVEL_SELECTED", -1);
            levelType = RoundState.GameMode.fromCode(this.getArguments().getInt("LEVEL_TYPE"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        // bindViews takes a plain View, so the ConstraintLayout cast only checks the root type.
        bindViews((ConstraintLayout)view.findViewById(R.id.activity_tutorial));

        final Button btnBack = view.findViewById(R.id.tutorial_button_back);
        btnBack.setOnClickListener(this::onBackClicked);
        final Button btnClose = view.findViewById(R.id.tutorial_button_close);
        btnClose.setOnClickListener(this::onCloseClicked);

        // With a level chosen, only close is shown; otherwise only back.
        if (this.levelSelected > -1) {
            btnBack.setVisibility(View.GONE);
        } else {
            btnClose.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {
        // With ten pages, dotCount is 9: selecting position 9 ends the tutorial, position 8 shows
        // the finish button, and positions 0 to 7 show next.
        if (position == dotCount) {
            this.finishTutorial();
        } else {
            // Every dot is reset first, so exactly one dot is highlighted after each page change.
            for(int i = 0; i < dotCount; i++) {
                dotViews[i].setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.tutorial_nonselected_item_dot));
            }

            dotViews[position].setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.tutorial_selected_item_dot));

            if (position + 1 == dotCount) {
                nextButton.setVisibility(View.GONE);
                finishButton.setVisibility(View.VISIBLE);
            } else {
                nextButton.setVisibility(View.VISIBLE);
                finishButton.setVisibility(View.GONE);
            }
        }

    }

    public void finishTutorial() {
        // A chosen level takes priority; without one, a tutorial opened from settings returns
        // there, and any other origin goes back.
        if (levelSelected > -1) {
            ((BaseActivity)this.requireActivity()).showGame(levelSelected, levelType);
        } else {
            if (this.lastScreen == BaseActivity.Screen.SETTINGS) {
                ((BaseActivity)this.requireActivity()).showSettings();
            } else {
                this.requireActivity().onBackPressed();
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    public void bindViews(View view) {
        pager = view.findViewById(R.id.pager_introduction);
        nextButton = view.findViewById(R.id.btn_next);
        finishButton = view.findViewById(R.id.btn_finish);
        dotsLayout = view.findViewById(R.id.viewPagerCountDots);

        // The fragment handles both buttons in onClick, which tells them apart by id.
        nextButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        // The adapter is created with the page arrays and showNextPage, and the page listener is
        // added only after the pager is set to item 0.
        pagerAdapter = new TutorialPagerAdapter(this.getContext(), pageImages, pageTitles, this::showNextPage);
        pager.setAdapter(pagerAdapter);
        pager.setCurrentItem(0);
        pager.addOnPageChangeListener(this);
        // addDots comes last because it needs both pagerAdapter and dotsLayout set above.
        addDots();
    }

    @Override
    public void onClick(View v){

        // The finish button returns where the tutorial came from, as finishTutorial does. Any
        // other click advances or wraps the same way showNextPage does.
        if (v.getId() == finishButton.getId()) {
            this.finishTutorial();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() < dotCount ? pager.getCurrentItem() + 1 : 0);
        }
    }
}
