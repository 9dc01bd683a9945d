/*
 * Holds the points of one difference region together with its level id, shape type and selected
 * flag, and derives the region's center from the bounding box of those points. Each call for the
 * center scans the points again, since nothing is cached.
 */
package app.adapters;

import android.graphics.Point;

public class PointCluster {

    /**
     * The array passed in is stored as given, and getPoints returns that same array.
     */
    private final Point[] points;
    private final int levelId;
    private final int shapeType;
    private boolean selected;

    public PointCluster(Point[] points, int levelId, int shapeType) {
        setSelected(false);
        this.points = points;
        this.levelId = levelId;
        this.shapeType = shapeType;
    }

    /**
     * The selected argument overrides the false that setSelected writes on the first line.
     */
    public PointCluster(Point[] points, int levelId, int shapeType, boolean selected) {
        setSelected(false);
        this.points = points;
        this.levelId = levelId;
        this.shapeType = shapeType;
        this.selected = selected;
    }

    /**
     * Each bound starts from the opposite integer extreme, so any point replaces it; an empty
     * array returns that starting value unchanged.
     */
    private int maxX() {
        int maxX = Integer.MIN_VALUE;

        for (Point p : points) {
            if (p.x > maxX) {
                maxX = p.x;
            }
        }

        return maxX;
    }

    private int maxY() {
        int maxY = Integer.MIN_VALUE;

        for (Point p : points) {
            if (p.y > maxY) {
                maxY = p.y;
            }
        }

        return maxY;
    }

    private int minX() {
        int minX = Integer.MAX_VALUE;

        for (Point p : points) {
            if (p.x < minX) {
                minX = p.x;
            }
        }

        return minX;
    }

    private int minY() {
        int minY = Integer.MAX_VALUE;

        for (Point p : points) {
            if (p.y < minY) {
                minY = p.y;
            }
        }

        return minY;
    }

    public int getLevelId() {
        return levelId;
    }

    public Point getCenter() {
        return new Point(getCenterX(), getCenterY());
    }

    /**
     * The center is the midpoint of the box, halved with integer division. Example: x values 3 and
     * 8 give width 5, half 2 and center 5.
     */
    public int getCenterX() {
        int minX = minX();
        int boxWidth = maxX() - minX;
        return (boxWidth / 2) + minX;
    }

    public int getCenterY() {
        int minY = minY();
        int boxHeight = maxY() - minY;
        return (boxHeight / 2) + minY;
    }

    public Point[] getPoints() {
        return points;
    }

    public int getShapeType() {
        return shapeType;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }

}
