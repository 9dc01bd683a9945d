/*
 * Models one row of the level list: either a LEVEL row holding a LevelInfo, or a titled non-level
 * row such as a header. compareTo lets Collections.sort order level rows by ascending id, and the
 * type checks let the adapter answer queries by position.
 */
package app.adapters;

import com.welnora.findthedifferences.data.LevelInfo;

public class ListItem implements Comparable<ListItem> {

    private LevelInfo level;
    private ListItem.ItemType type;
    private String title;

    /**
     * The title stays null for level rows.
     */
    public ListItem(LevelInfo level, ListItem.ItemType type) {
        this.level = level;
        this.type = type;
    }

    /**
     * The level stays null, so compareTo treats this row as a non-level row whatever its type.
     */
    public ListItem(ListItem.ItemType type, String title) {
        this.level = null;
        this.type = type;
        this.title = title;
    }

    @Override
    public int compareTo(ListItem other) {
        // Non-level rows sort before level rows and equal to each other, so the order stays
        // transitive.
        boolean level = isLevel() && getLevel() != null;
        boolean otherLevel = other.isLevel() && other.getLevel() != null;
        if (!level || !otherLevel) {
            return Boolean.compare(level, otherLevel);
        }

        // Ids are compared with relational operators, so large or negative ids cannot overflow the
        // result the way a subtraction could.
        if (getLevel().getId() > other.getLevel().getId()) {
            return 1;
        } else if (getLevel().getId() < other.getLevel().getId()) {
            return -1;
        }

        return 0;
    }

    LevelInfo getLevel() {
        return level;
    }

    String getTitle() {
        return title;
    }

    boolean isDiffVersion() {
        return type == ListItem.ItemType.DIFF_VERSION;
    }

    boolean isHeader() {
        return type == ListItem.ItemType.HEADER;
    }

    boolean isLevel() {
        return type == ListItem.ItemType.LEVEL;
    }

    boolean isMoreGames() {
        return type == ListItem.ItemType.MORE_GAMES;
    }

    boolean isMoreLevels() {
        return type == ListItem.ItemType.MORE_LEVELS;
    }

    /**
     * Lets a reset swap in a new LevelInfo without rebuilding the lists, and every list holding
     * this row sees the change.
     */
    public void setLevel(LevelInfo level) {
        this.level = level;
    }

    public enum ItemType {
        LEVEL,
        HEADER,
        MORE_GAMES,
        DIFF_VERSION,
        MORE_LEVELS,
    }
}
