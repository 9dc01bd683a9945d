/*
 * Turns a list of LevelInfo into the flat row list the level grid shows: headers, level rows and a
 * trailing more-games section, chosen by a LevelFilter. buildLists sorts the levels into
 * incomplete, not-played and finished lists. It also fills a more-games list, which holds the
 * diff-version row unless ads are hidden. rebuildItems then assembles items and sectionPositions
 * for the current filter, and setFilter reruns only rebuildItems over the same lists. Position
 * queries read items, while findLevel and resetLevel also search the category lists.
 */
package app.adapters;

import android.content.Context;

import app.exceptions.LevelNotFoundException;

import com.welnora.findthedifferences.GameSettings;
import com.welnora.findthedifferences.R;
import com.welnora.findthedifferences.data.LevelInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LevelListAdapter extends LevelListBase {

    /**
     * These three flags are set by rebuildItems from whether each category list is non-empty, and
     * they decide whether UNSOLVED or WON may stay active.
     */
    private boolean hasNotPlayed;
    private boolean hasFinished;
    private boolean hasIncomplete;
    /**
     * Index of the MORE_GAMES row, updated each time a more-games section is added; it is null
     * until then.
     */
    private Integer moreGamesPosition;
    private Integer moreLevelsPosition;
    /**
     * Rows in display order, replaced as a whole by rebuildItems.
     */
    ArrayList<ListItem> items;
    /**
     * Indices where sections start, which getPositionInSection uses to count a level row's place
     * within its section.
     */
    ArrayList<Integer> sectionPositions;
    boolean loading;
    LevelFilter filter;
    private ArrayList<ListItem> incompleteLevels;
    private ArrayList<ListItem> notPlayedLevels;
    private ArrayList<ListItem> finishedLevels;
    private ArrayList<ListItem> moreGamesLevels;
    /**
     * Created fresh by rebuildItems and appended to by addSectionWithMoreGames, so it is null
     * before the first rebuild.
     */
    private ArrayList<Integer> headerPositions;
    private int finishedCount;
    private int incompleteCount;

    /**
     * Leaves filter null and builds nothing, so size() is 0; with no filter, rebuildItems matches
     * no branch and leaves items empty until setFilter supplies one.
     */
    public LevelListAdapter() {
        incompleteLevels = new ArrayList<>();
        notPlayedLevels = new ArrayList<>();
        finishedLevels = new ArrayList<>();
        moreGamesLevels = new ArrayList<>();
        moreGamesPosition = null;
        moreLevelsPosition = null;
        headerPositions = null;
        items = new ArrayList<>();
        sectionPositions = new ArrayList<>();
        hasNotPlayed = false;
        hasFinished = false;
        hasIncomplete = false;
    }

    public LevelListAdapter(List<LevelInfo> levels, Context context, LevelFilter filter) {
        this.filter = filter;
        incompleteLevels = new ArrayList<>();
        notPlayedLevels = new ArrayList<>();
        finishedLevels = new ArrayList<>();
        moreGamesLevels = new ArrayList<>();
        items = new ArrayList<>();
        sectionPositions = new ArrayList<>();
        moreGamesPosition = null;
        moreLevelsPosition = null;
        headerPositions = null;
        hasNotPlayed = false;
        hasFinished = false;
        hasIncomplete = false;

        incompleteCount = 0;
        finishedCount = 0;
        buildLists(levels, context);
        loading = false;
    }

    /**
     * The category lists are created anew, so a second call does not duplicate rows. The
     * more-games list must be filled before rebuildItems, because every filter copies it into the
     * last section.
     */
    private void buildLists(List<LevelInfo> levels, Context context) {
        incompleteCount = 0;
        incompleteLevels = new ArrayList<>();
        notPlayedLevels = new ArrayList<>();
        finishedLevels = new ArrayList<>();
        moreGamesLevels = new ArrayList<>();
        collectIncompleteLevels(incompleteLevels, levels);
        collectNotPlayedLevels(notPlayedLevels, levels);
        addDiffVersionItem(context, moreGamesLevels);
        collectFinishedLevels(finishedLevels, levels);
        rebuildItems(context);
    }

    /**
     * Appends a header, then the more-games rows, then the MORE_GAMES row, and records the header
     * index and the first more-games index as section starts. Example: with 10 rows already
     * present and one diff-version row, the header lands at 10, the diff row at 11 and
     * moreGamesPosition becomes 12. headerPositions must be non-null, which rebuildItems ensures.
     */
    private void addSectionWithMoreGames(ArrayList<ListItem> items, ArrayList<Integer> sectionPositions, ArrayList<ListItem> moreGamesLevels, String title) {
        sectionPositions.add(items.size());
        items.add(new ListItem(ListItem.ItemType.HEADER, title));
        headerPositions.add(items.size());
        sectionPositions.add(items.size());
        items.addAll(moreGamesLevels);
        moreGamesPosition = items.size();
        items.add(new ListItem(ListItem.ItemType.MORE_GAMES, title));
    }

    private void addBanner(Context context, ArrayList<ListItem> items) {
    }

    /**
     * An empty category adds no rows, but its current index is still recorded as a section start.
     */
    private void addSection(ArrayList<ListItem> items, ArrayList<Integer> sectionPositions, ArrayList<ListItem> sectionItems, String title) {
        sectionPositions.add(items.size());
        if (sectionItems.size() > 0) {
            sectionPositions.add(items.size());
            items.add(new ListItem(ListItem.ItemType.HEADER, title));
            items.addAll(sectionItems);
        }
    }

    private void addDiffVersionItem(Context context, ArrayList<ListItem> moreGamesLevels) {
        ListItem diffVersionItem = new ListItem(ListItem.ItemType.DIFF_VERSION, "diffVersion");
        // Reads the ads-hidden setting through the application context. When ads are hidden, the
        // more-games section is just its header and the MORE_GAMES row.
        boolean adsRemoved = GameSettings.getInstance(context.getApplicationContext()).getAdsHidden(context.getApplicationContext());
        if (!adsRemoved) {
            moreGamesLevels.add(diffVersionItem);
        }
    }

    /**
     * Each matching level becomes a LEVEL row, and the rows keep the order of the input list; the
     * not-played and finished collectors below follow the same pattern.
     */
    private void collectIncompleteLevels(ArrayList<ListItem> incompleteLevels, List<LevelInfo> levels) {
        for (LevelInfo level : levels) {
            if (!level.isIncomplete()) {
                continue;
            }

            incompleteLevels.add(new ListItem(level, ListItem.ItemType.LEVEL));
            incompleteCount++;
        }
    }

    private void collectNotPlayedLevels(ArrayList<ListItem> notPlayedLevels, List<LevelInfo> levels) {
        for (LevelInfo level : levels) {
            if (!level.isNotPlayed()) {
                continue;
            }

            notPlayedLevels.add(new ListItem(level, ListItem.ItemType.LEVEL));
            incompleteCount++;
        }
    }

    private void collectFinishedLevels(ArrayList<ListItem> finishedLevels, List<LevelInfo> levels) {
        for (LevelInfo level : levels) {
            if (!level.isFinished()) {
                continue;
            }

            finishedLevels.add(new ListItem(level, ListItem.ItemType.LEVEL));
            finishedCount++;
        }
    }

    /**
     * Builds into local lists and assigns them to the fields only at the end, so items and
     * sectionPositions always change together.
     */
    private void rebuildItems(Context context) {
        ArrayList<ListItem> items = new ArrayList<>();
        ArrayList<Integer> sectionPositions = new ArrayList<>();
        headerPositions = new ArrayList<>();
        hasNotPlayed = notPlayedLevels.size() > 0;
        hasIncomplete = incompleteLevels.size() > 0;
        hasFinished = finishedLevels.size() > 0;

        // The filter falls back to ALL when the chosen one would show no levels: UNSOLVED needs an
        // incomplete or not-played level, and WON needs a finished one. The fallback is stored in
        // the field, so later rebuilds keep ALL.
        if (filter == LevelFilter.UNSOLVED && !hasUnfinishedLevels()) {
            filter = LevelFilter.ALL;
        }

        if (filter == LevelFilter.WON && !hasFinishedLevels()) {
            filter = LevelFilter.ALL;
        }

        // ALL merges the three categories under a single header whose start index is 0.
        if (filter == LevelFilter.ALL) {
            sectionPositions.add(items.size());
            items.add(new ListItem(ListItem.ItemType.HEADER, context.getResources().getString(R.string.levels_selector_all)));
            items.addAll(incompleteLevels);
            items.addAll(notPlayedLevels);
            items.addAll(finishedLevels);
            // Orders level rows by ascending id. Non-level rows (the header) sort before them.
            Collections.sort(items);
            addBanner(context, items);
            addSectionWithMoreGames(items, sectionPositions, moreGamesLevels,
                    context.getResources().getString(R.string.levels_section_more_games));
        } else if (filter == LevelFilter.UNSOLVED) {
            addSection(items, sectionPositions, incompleteLevels,
                    context.getResources().getString(R.string.levels_section_title_incomplete));
            addSection(items, sectionPositions, notPlayedLevels,
                    context.getResources().getString(R.string.levels_section_title_not_played));
            addBanner(context, items);
            addSectionWithMoreGames(items, sectionPositions, moreGamesLevels,
                    context.getResources().getString(R.string.levels_section_more_games));
        } else if (filter == LevelFilter.WON) {
            addSection(items, sectionPositions, finishedLevels,
                    context.getResources().getString(R.string.levels_section_title_finished));
            addSectionWithMoreGames(items, sectionPositions, moreGamesLevels,
                    context.getResources().getString(R.string.levels_section_more_games));
        }

        this.items = items;
        this.sectionPositions = sectionPositions;
    }

    @Override
    public boolean hasAnyLevels() {
        return hasFinishedLevels() || hasUnfinishedLevels();
    }

    @Override
    public boolean hasUnfinishedLevels() {
        return hasIncomplete || hasNotPlayed;
    }

    @Override
    public boolean hasFinishedLevels() {
        return hasFinished;
    }

    @Override
    ListItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Searches the displayed rows first, then the three category lists, so a level hidden by the
     * current filter is still found. It throws LevelNotFoundException when no list holds the id.
     */
    @Override
    public LevelInfo findLevel(int levelId) throws LevelNotFoundException {
        for (ListItem item : items) {
            if (!item.isLevel()) {
                continue;
            }

            if (item.getLevel().getId() == levelId) {
                return item.getLevel();
            }
        }

        for (ListItem item : notPlayedLevels) {
            if (!item.isLevel()) {
                continue;
            }

            if (item.getLevel().getId() == levelId) {
                return item.getLevel();
            }
        }

        for (ListItem item : incompleteLevels) {
            if (!item.isLevel()) {
                continue;
            }

            if (item.getLevel().getId() == levelId) {
                return item.getLevel();
            }
        }

        for (ListItem item : finishedLevels) {
            if (!item.isLevel()) {
                continue;
            }

            if (item.getLevel().getId() == levelId) {
                return item.getLevel();
            }
        }

        throw new LevelNotFoundException();
    }

    @Override
    public Integer getMoreGamesPosition() {
        return moreGamesPosition;
    }

    @Override
    public Integer getMoreLevelsPosition() {
        return moreLevelsPosition;
    }

    /**
     * Subtracts finishedCount, which the finished collector accumulates, from a fixed constant.
     */
    @Override
    public int getRemainingCount() {
        return 781 - finishedCount;
    }

    /**
     * Takes the last section start below position and counts from the row after it. Example: with
     * starts at 0 and 12, position 15 gives 15 - 12 - 1 = 2, while position 0 matches no start and
     * gives -1.
     */
    @Override
    int getPositionInSection(int position) {
        int previousSectionPos = 0;
        for (Integer pos : sectionPositions) {
            if (pos < position) {
                previousSectionPos = pos;
            }
        }

        int positionInSection = position - previousSectionPos - 1;
        return positionInSection;
    }

    /**
     * Each type check returns false for a null row, but a position outside items makes
     * ArrayList.get throw.
     */
    @Override
    boolean isDiffVersion(int position) {
        if (items != null && items.get(position) != null) {
            return items.get(position).isDiffVersion();
        }

        return false;
    }

    @Override
    boolean isHeader(int position) {
        if (items != null && items.get(position) != null) {
            return items.get(position).isHeader();
        }

        return false;
    }

    @Override
    boolean isLevel(int position) {
        if (items != null && items.get(position) != null) {
            return items.get(position).isLevel();
        }

        return false;
    }

    @Override
    boolean isMoreGames(int position) {
        if (items != null && items.get(position) != null) {
            return items.get(position).isMoreGames();
        }

        return false;
    }

    @Override
    boolean isMoreLevels(int position) {
        if (items != null && items.get(position) != null) {
            return items.get(position).isMoreLevels();
        }

        return false;
    }

    /**
     * Looks in the displayed rows first and then in finishedLevels. Because items and the category
     * lists hold the same ListItem objects, resetting a displayed row also updates its category
     * entry.
     */
    @Override
    public void resetLevel(int levelId) throws LevelNotFoundException {
        boolean success = resetLevelById(levelId, items);

        if (!success) {
            success = resetLevelById(levelId, finishedLevels);
        }

        if (!success) {
            throw new LevelNotFoundException();
        }
    }

    @Override
    public int size() {
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    @Override
    public void setFilter(Context context, LevelFilter levelFilter) {
        this.filter = levelFilter;
        rebuildItems(context);
    }

    /**
     * Replaces the level on the last matching LEVEL row with a new LevelInfo that keeps the id and
     * difference count, passes false, false and 0 for the other fields, and sets zero stars. The
     * row stays in whatever list holds it, and the method returns false when no row has the id.
     */
    public boolean resetLevelById(int levelId, ArrayList<ListItem> listItems) {
        ListItem itemToReset = null;

        for (ListItem item : listItems) {
            if (!item.isLevel()) {
                continue;
            }

            if (item.getLevel().getId() == levelId) {
                itemToReset = item;
            }
        }

        if (itemToReset == null) {
            return false;
        }

        LevelInfo level = itemToReset.getLevel();
        int stars = 0;
        itemToReset.setLevel(new LevelInfo(level.getId(), false, false, 0, level.getDifferenceCount(), stars));
        return true;
    }
}
