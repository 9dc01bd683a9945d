/*
 * Pairs the left and right overlay image views that mark one difference with the center of a point
 * cluster, which the constructor stores as an {x, y} array. removeViews detaches both views from
 * their layouts and drops their drawables before it nulls every reference, while clear only nulls
 * the references.
 */
package app.adapters;

import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class DifferenceViews {
    AppCompatImageView leftView;
    AppCompatImageView rightView;
    PointCluster cluster;
    int[] centerCoords;

    public DifferenceViews(AppCompatImageView leftView, AppCompatImageView rightView, PointCluster cluster) {
        this.leftView = leftView;
        this.rightView = rightView;
        int x = cluster.getCenterX();
        int y = cluster.getCenterY();
        this.centerCoords = new int[]{x, y};
    }

    /**
     * Each view is removed only when present, and the references are nulled either way, so a
     * second call finds nothing to remove.
     */
    public void removeViews(FrameLayout leftLayout, FrameLayout rightLayout) {
        if (leftView != null) {
            leftLayout.removeView(leftView);
            leftView.setImageDrawable(null);
        }
        if (rightView != null) {
            rightLayout.removeView(rightView);
            rightView.setImageDrawable(null);
        }
        leftView = null;
        rightView = null;
        cluster = null;
        centerCoords = null;
    }

    public void clear() {
        leftView = null;
        rightView = null;
        cluster = null;
        centerCoords = null;
    }
}
