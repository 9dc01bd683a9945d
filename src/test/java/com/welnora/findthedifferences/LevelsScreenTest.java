/*
 * Drives the levels screen through AppHost under Robolectric: the grid's sections under each
 * filter, the toolbar actions, tapping and long-tapping level rows, the rank button, the
 * asset-pack download flow and the house ad row. Helpers read the grid row by row, fetch the
 * latest dialog through ShadowDialog, and click and then settle so that posted work has run before
 * anything is asserted. Before each test the tutorial is marked shown and ads are not hidden.
 * Afterwards StandInServer is stopped and the system properties that tests set for the ad URL and
 * the asset-pack folder are cleared.
 */
package com.welnora.findthedifferences;

import static com.welnora.findthedifferences.AppHost.settle;
import static com.welnora.findthedifferences.AppHost.shown;
import static com.welnora.findthedifferences.AppHost.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.welnora.findthedifferences.data.LevelInfo;
import com.welnora.findthedifferences.data.LevelProgress;
import com.welnora.findthedifferences.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.adapters.ListItem;
import app.adapters.PointCluster;
import app.screens.GameFragment;
import app.screens.LevelsFragment;
import app.screens.SettingsFragment;
import app.screens.StatsFragment;
import app.screens.TutorialFragment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class LevelsScreenTest {

    /**
     * The label rows() gives a row that has none of the three text views it looks for.
     */
    private static final String CARD = "more-games card";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final GameSettings settings = GameSettings.getInstance(context);

    @Before
    public void aPlayerWhoHasSeenTheTutorial() {
        settings.setTutorialShown(true, context);
        settings.setAdsHidden(context, false);
    }

    @After
    public void stopStandIns() {
        StandInServer.stop();
        // Cleared so that a URL or pack folder set by one test never reaches the next.
        System.clearProperty("cytevio.url");
        System.clearProperty("assetpacks.dir");
    }

    private String text(int res) {
        return context.getString(res);
    }

    private static RecyclerView grid(BaseActivity activity) {
        return activity.findViewById(R.id.levels_recycle_view);
    }

    private static View row(BaseActivity activity, int position) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // this throws for such a row.
        return grid(activity).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Each row of the grid as the player reads it: a header's title, a level's number, the house ad's text. */
    private static List<String> rows(BaseActivity activity) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid(activity).getAdapter().getItemCount(); i++) {
            // Starts from CARD and takes the text of each of the three views the row has, so a row
            // with none of them stays CARD.
            String word = CARD;
            for (int id : new int[]{R.id.levels_slot_header_text, R.id.levels_slot_item_preview_thumbnail_id, R.id.ads_house_text}) {
                TextView text = row(activity, i).findViewById(id);
                if (text != null) word = text.getText().toString();
            }
            rows.add(word);
        }
        return rows;
    }

    private static String remaining(BaseActivity activity) {
        return ((TextView) activity.findViewById(R.id.levels_text_remaining)).getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int button) throws InterruptedException {
        dialog().getButton(button).performClick();
        // settle lets the work started by the click run before the caller checks the result.
        settle();
    }

    private static void click(BaseActivity activity, int id) throws InterruptedException {
        activity.findViewById(id).performClick();
        settle();
    }

    private static boolean bold(BaseActivity activity, int id) {
        Typeface face = ((TextView) activity.findViewById(id)).getTypeface();
        // True only for a face whose style is exactly BOLD; a bold-italic face counts as not bold.
        return face != null && face.getStyle() == Typeface.BOLD;
    }

    /** Waits for the level screen and its loaded grid. */
    private static BaseActivity listed(BaseActivity activity) throws InterruptedException {
        waitFor(activity, LevelsFragment.class);
        View loading = activity.findViewById(R.id.levels_loading);
        // Settles up to 100 times until the grid has children and the loading view is hidden, then
        // once more so the rows are bound.
        for (int i = 0; i < 100 && (grid(activity).getChildCount() == 0 || loading.getVisibility() == View.VISIBLE); i++) settle();
        settle();
        return activity;
    }

    private BaseActivity levels() throws InterruptedException {
        return listed(AppHost.launch().get());
    }

    @Test
    public void theGridShowsTheSectionsAndAWonLevelMovesToFinished() throws InterruptedException {
        settings.setColorMode(true, context);
        BaseActivity activity = levels();
        String notPlayed = text(R.string.levels_section_title_not_played);
        String more = text(R.string.levels_section_more_games);
        String ad = text(R.string.levels_house_ad);
        // Seven rows: the not-played header, the three levels, the more-games header, the house ad
        // and the card.
        assertEquals(asList(notPlayed, "1", "2", "3", more, ad, CARD), rows(activity));
        assertEquals("781 " + text(R.string.levels_title_remaining), remaining(activity));
        // The won filter stays hidden until some level has been won.
        assertEquals(View.GONE, activity.findViewById(R.id.levels_text_selector_won).getVisibility());

        GridLayoutManager layout = (GridLayoutManager) grid(activity).getLayoutManager();
        assertEquals(3, layout.getSpanCount());
        // Headers, the ad and the card span all three columns, while each level takes one cell.
        for (int position : new int[]{0, 4, 5, 6}) assertEquals(3, layout.getSpanSizeLookup().getSpanSize(position));
        for (int position : new int[]{1, 2, 3}) assertEquals(1, layout.getSpanSizeLookup().getSpanSize(position));

        AppHost.winLevel(activity, 1);
        ((GameFragment) shown(activity)).exitToLevelList();
        listed(activity);
        assertEquals(asList(notPlayed, "1", "3", more, ad, CARD), rows(activity));
        // Winning level index 1, shown as "2", takes it out of the unsolved list and lowers the
        // remaining count from 781 to 780.
        assertEquals("780 " + text(R.string.levels_title_remaining), remaining(activity));

        click(activity, R.id.levels_text_selector_won);
        assertEquals(asList(text(R.string.levels_section_title_finished), "2", more, ad, CARD), rows(activity));
        assertTrue(bold(activity, R.id.levels_text_selector_won));
        // Row 1 under the won filter is the finished level, and it shows both its stars and its
        // medal.
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.levels_slot_item_preview_stars).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.levels_slot_item_preview_medal).getVisibility());
    }

    @Test
    public void theAllAndUnsolvedFiltersShowTheirSections() throws Exception {
        AppHost.played(0, false);
        // As the expected rows show, level 0 ends up incomplete and level 2 finished, so level 2
        // is left out of the unsolved view.
        AppHost.played(2, true);
        BaseActivity activity = levels();
        List<String> unsolved = asList(text(R.string.levels_section_title_incomplete), "1",
                text(R.string.levels_section_title_not_played), "2",
                text(R.string.levels_section_more_games), text(R.string.levels_house_ad), CARD);
        assertEquals(unsolved, rows(activity));
        // The unsolved filter is the one selected when the screen opens.
        assertTrue(bold(activity, R.id.levels_text_selector_unsolved));

        click(activity, R.id.levels_text_selector_all);
        assertEquals(asList(text(R.string.levels_selector_all), "1", "2", "3",
                text(R.string.levels_section_more_games), text(R.string.levels_house_ad), CARD), rows(activity));
        assertTrue(bold(activity, R.id.levels_text_selector_all));
        assertFalse(bold(activity, R.id.levels_text_selector_unsolved));

        click(activity, R.id.levels_text_selector_unsolved);
        assertEquals(unsolved, rows(activity));
    }

    @Test
    public void theToolbarSharesOpensStatsAndSettingsAndTheCountOpensTheDebugDialog() throws InterruptedException {
        BaseActivity activity = levels();
        click(activity, R.id.levels_button_share);
        // The share button starts a chooser; the ACTION_SEND intent is carried inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(" https://play.google.com/store/apps/details?id=com.welnora.findthedifferences"));

        // Taps the remaining count up to seven times, stopping once a dialog shows.
        for (int i = 0; i < 7 && ShadowDialog.getLatestDialog() == null; i++) click(activity, R.id.levels_text_remaining);
        assertEquals("SELECT: ", title(dialog()));
        dialog().dismiss();

        click(activity, R.id.levels_button_stats);
        waitFor(activity, StatsFragment.class);
        // Back from the stats screen returns to the level list before settings is opened.
        activity.onBackPressed();
        waitFor(activity, LevelsFragment.class);
        click(activity, R.id.levels_button_settings);
        waitFor(activity, SettingsFragment.class);
    }

    @Test
    public void aTapShowsTheTutorialOnAFirstStartAndThenPlaysTheLevelAlsoWhenAReviewIsDue() throws InterruptedException {
        settings.setTutorialShown(false, context);
        BaseActivity activity = levels();
        // Row 2 holds level index 1, because row 0 is the section header.
        row(activity, 2).performClick();
        waitFor(activity, TutorialFragment.class);
        assertTrue(settings.isTutorialShown(context));

        // the next tap comes when a review is due: the in-app review has nothing prefetched, the level starts
        settings.setRanked(false, context);
        settings.setNotRanked(context, false);
        // A do-while, so games played rises at least once and stops on the first milestone count.
        do settings.incrementGamesPlayed(context); while (!GameSettings.isMilestoneLevel(settings.getGamesPlayed(context)));
        activity.onBackPressed();
        listed(activity);
        row(activity, 2).performClick();
        waitFor(activity, GameFragment.class);
        assertEquals(Integer.valueOf(1), activity.levelSelected);
        // The level at which a review was asked is recorded as the current games-played count, yet
        // the game still starts.
        assertEquals(settings.getGamesPlayed(context), settings.getLevelAsked(context));
    }

    @Test
    public void aFinishedLevelIsResetBeforeItIsPlayed() throws Exception {
        AppHost.played(1, true);
        BaseActivity activity = levels();
        click(activity, R.id.levels_text_selector_won);
        // Tapping a finished level asks first; the positive button resets it to not played, and
        // only then does the game open.
        row(activity, 1).performClick();
        settle();
        assertEquals(text(R.string.levels_reset_level_title), title(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor(activity, GameFragment.class);
        assertEquals(Integer.valueOf(1), activity.levelSelected);
        assertTrue(settings.getLevel(1, context).isNotPlayed());
    }

    @Test
    public void aLongTapShowsThePicturesAuthorAndLicence() throws InterruptedException {
        BaseActivity activity = levels();
        row(activity, 1).performLongClick();
        settle();
        // The title numbers levels from one, so row 1, level index 0, shows as "Level 1".
        assertEquals("Level 1", title(dialog()));
        assertTrue(message(dialog()).startsWith(text(R.string.picture_info_author) + "Placeholder"));
        // The neutral button opens the licence page and the negative button opens the picture's
        // source.
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals("https://creativecommons.org/licenses/by/4.0/", shadowOf(activity).getNextStartedActivity().getDataString());

        row(activity, 1).performLongClick();
        settle();
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("https://example.com/level_0a.png", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theRankButtonOpensTheRankDialog() throws InterruptedException {
        settings.setRanked(false, context);
        while (settings.getGamesPlayed(context) < 10) settings.incrementGamesPlayed(context);
        BaseActivity activity = levels();
        FloatingActionButton rank = activity.findViewById(R.id.levels_button_rank);
        assertEquals(View.VISIBLE, rank.getVisibility());
        click(activity, R.id.levels_button_rank);
        assertEquals(text(R.string.levels_ask_rate_title), title(dialog()));
        assertNotNull(dialog().findViewById(R.id.rank_message_ratingBar));
        // The button hides itself once the rank dialog opens.
        assertTrue(rank.isOrWillBeHidden());
    }

    @Test
    public void afterTheLastLevelAPackFromTheStandInRaisesTheDeviceLevel() throws Exception {
        // The static field is set through reflection so that the screen sees the chosen device
        // level at once.
        ReflectionHelpers.setStaticField(GameSettings.class, "deviceLevel", 781);
        BaseActivity activity = levels();
        activity.showLevelsAt(0, 3);
        settle();
        // With the device level at 781 there is nothing more to offer, so only the all-played
        // message shows.
        assertEquals(text(R.string.levels_all_levels_played_message), message(dialog()));
        dialog().dismiss();

        ReflectionHelpers.setStaticField(GameSettings.class, "deviceLevel", 681);
        // A pack folder holding level_682a.jpg, one past device level 681, makes the screen offer
        // a download.
        Files.write(new File(folder.newFolder("apack700"), "level_682a.jpg").toPath(), new byte[64]);
        System.setProperty("assetpacks.dir", folder.getRoot().getPath());
        activity.showLevelsAt(0, 3);
        settle();
        assertEquals(text(R.string.levels_download_more_levels), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        // After the offer is accepted, a cellular-data confirmation comes before the download
        // dialog.
        assertEquals(text(R.string.dlmlv_celular_data), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog download = dialog();
        assertEquals(text(R.string.dlmlv_message_text_title), title(download));

        // Settles up to 50 times until the activity finishes; the install raises the device level
        // from 681 to 781, shows a toast and restarts the same activity.
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) settle();
        assertFalse(download.isShowing());
        assertEquals(781, settings.getDeviceLevel(context));
        assertEquals(text(R.string.dlmlv_toast_pack_installed), ShadowToast.getTextOfLatestToast());
        assertEquals(activity.getIntent().getComponent(), shadowOf(activity).getNextStartedActivity().getComponent());
    }

    /** Offers more levels and confirms on cellular data: the pack download starts; its dialog. */
    private static AlertDialog download(BaseActivity activity) throws InterruptedException {
        // Presses positive twice: once to accept the offer and once for the cellular-data prompt.
        activity.showLevelsAt(0, 3);
        settle();
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        return dialog();
    }

    @Test
    public void aPackDownloadedAfterAFailedOneRaisesTheDeviceLevelOnce() throws Exception {
        ReflectionHelpers.setStaticField(GameSettings.class, "deviceLevel", 581);
        System.setProperty("assetpacks.dir", folder.getRoot().getPath());
        // The pack folder is still empty, so this download fails and its dialog closes.
        AlertDialog failed = download(levels());
        settle();
        assertFalse(failed.isShowing());

        Files.write(new File(folder.newFolder("apack600"), "level_582a.jpg").toPath(), new byte[64]);
        BaseActivity activity = levels();
        download(activity);
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) settle();
        // After the earlier failure, 581 rises by one pack to 681, not twice over.
        assertEquals(681, settings.getDeviceLevel(context));
    }

    @Test
    public void aDownloadRetriedOnTheSameScreenRaisesTheDeviceLevelOnce() throws Exception {
        ReflectionHelpers.setStaticField(GameSettings.class, "deviceLevel", 481);
        System.setProperty("assetpacks.dir", folder.getRoot().getPath());
        BaseActivity activity = levels();
        AlertDialog failed = download(activity);
        settle();
        assertFalse(failed.isShowing());
        Files.write(new File(folder.newFolder("apack500"), "level_482a.jpg").toPath(), new byte[64]);
        download(activity);
        for (int i = 0; i < 50 && !activity.isFinishing(); i++) settle();
        // Retrying on the same screen also raises the level once, from 481 to 581.
        assertEquals(581, settings.getDeviceLevel(context));
    }

    @Test
    public void theHouseAdRowShowsTheStandInServersAd() throws Exception {
        // start(0) returns the port it bound, and the ad URL property points the app's ad fetch at
        // that server.
        System.setProperty("cytevio.url", "http://127.0.0.1:" + StandInServer.start(0) + "/cyteVio/3.json");
        BaseActivity activity = levels();
        // The more-games card opens the developer page in the store app.
        row(activity, 6).findViewById(R.id.level_slot_more_games).performClick();
        assertEquals("market://developer?id=ExampleDeveloper", shadowOf(activity).getNextStartedActivity().getDataString());

        // Runs the startup job, then settles up to 50 times until the ad icon has been written
        // into imageDir.
        AppHost.runStartAppJob();
        File icon = new File(context.getDir("imageDir", Context.MODE_PRIVATE), "icon.png");
        for (int i = 0; i < 50 && !icon.exists(); i++) settle();
        click(activity, R.id.levels_button_settings);
        waitFor(activity, SettingsFragment.class);
        // Going to settings and back rebuilds the list, so row 5 now shows the served ad's text.
        activity.onBackPressed();
        listed(activity);
        assertEquals("A house ad served by the local stand-in server.", rows(activity).get(5));
        row(activity, 5).performClick();
        assertEquals("market://details?id=com.example.standin.houseapp", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void levelRowsSortByIdWithOtherRowsFirst() {
        ListItem two = new ListItem(new LevelInfo(2, false, false, 0, 5, 0), ListItem.ItemType.LEVEL);
        ListItem header = new ListItem(ListItem.ItemType.HEADER, "All");
        ListItem one = new ListItem(new LevelInfo(1, false, false, 0, 5, 0), ListItem.ItemType.LEVEL);
        List<ListItem> rows = new ArrayList<>(asList(two, header, one));
        // Sorting puts non-level rows first and orders level rows by ascending id.
        Collections.sort(rows);
        assertEquals(asList(header, one, two), rows);
    }
}
