/*
 * Sets grid spacing for each row of the level list, asking the LevelListBase what type of row sits
 * at each adapter position. Headers, the diff-version row and the more-games or more-levels rows
 * get fixed insets and return early. Level rows get insets based on their column, computed from
 * their position within their section.
 */
package app.adapters;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LevelSpacingDecoration extends RecyclerView.ItemDecoration {
    private final boolean includeEdge;
    private int spanCount;
    private int spacing;
    private LevelListBase adapter;

    public LevelSpacingDecoration(int spanCount, int spacing, boolean includeEdge, LevelListBase adapter) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.adapter = adapter;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // A view that is not bound to an adapter position reports a negative index and gets no
        // offsets.
        int position = parent.getChildAdapterPosition(view);
        if (position < 0) {
            return;
        }

        if (adapter.isHeader(position)) {
            outRect.left = spacing;
            outRect.right = spacing;

            if (position == 0) {
                outRect.top = spacing;
            }

            return;
        }

        if (adapter.isDiffVersion(position)) {
            outRect.left = 0;
            outRect.right = 0;
            outRect.bottom = outRect.top = spacing;
            return;
        }

        if (adapter.isMoreGames(position) || adapter.isMoreLevels(position)) {
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
            return;
        }

        // The column comes from the index within the section, so the first level of every section
        // takes column 0.
        int pos = adapter.getPositionInSection(position);
        int column = pos % spanCount;

        // With edges, every gap and both outer margins equal spacing. Example: spacing 30,
        // spanCount 3 and column 1 give left 30 - 10 = 20 and right 2 * 30 / 3 = 20.
        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;

            if (pos < spanCount) { // top edge
                outRect.top = spacing;
            }
            outRect.bottom = spacing; // item bottom
        } else {
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;

            if (pos >= spanCount) {
                outRect.top = spacing; // item top
            }
        }
    }

    public void setAdapter(LevelListAdapter adapter) {
        this.adapter = adapter;
    }
}
