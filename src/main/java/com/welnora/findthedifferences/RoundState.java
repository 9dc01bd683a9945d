/*
 * Holds the state of one round as an AndroidX ViewModel: the difference regions still to be found,
 * lives, misses, hint counters, elapsed time and the outcome. findRegionAt hit-tests a touch
 * against each region, using a circle test for shape type 1 and a ray-casting polygon test
 * otherwise. checkWin and checkLoss set the outcome from the unfound count and the lives, and
 * GameMode and Outcome convert to and from integer codes. resetRound, resetGame and resetAll clear
 * progressively more of the state.
 */
package com.welnora.findthedifferences;

import android.graphics.Point;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import app.adapters.PointCluster;

public class RoundState extends ViewModel {


    public enum GameMode {
        Offline(0),
        Daily(1),
        Online(2);

        private final int code;

        GameMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Any code other than 1 or 2 falls back to Offline.
         */
        public static GameMode fromCode(int code) {
            if (code == 1) {
                return Daily;
            }
            if (code == 2) {
                return Online;
            }

            return Offline;
        }
    }

    public enum Outcome {
        NONE,
        WON,
        LOOSED
    }

    /**
     * Counters ending in SinceLast run alongside the totals; consumeHintsUsedSinceLast hands out
     * the hint one and zeroes it, while the totals keep growing.
     */
    private int hintsUsedSinceLast;
    private int missesSinceLast;
    private int misses;
    private int hintsUsed;
    private int levelId;
    private float lifeRegainTime;
    private int stars;
    private Outcome outcome;
    private int penalty;
    private int extraPenalty;
    private float hintCooldown;
    private String firstImageName;
    private String secondImageName;
    private String bonusImageName;
    private String resultText;
    private String hintText;
    private boolean started;

    public boolean paused;
    private ArrayList<PointCluster> regions;
    private float elapsedMillis;
    private final int maxLives;
    /**
     * Not bounded here: consumeLife and restoreLife can move it below 0 or above maxLives;
     * checkLoss treats 0 or less as lost.
     */
    private int lives;

    public RoundState() {
        this.regions = new ArrayList<>();
        this.paused = false;
        this.stars = 0;
        this.outcome = Outcome.NONE;
        this.started = false;
        this.lifeRegainTime = 7000;
        this.maxLives = 3;
        this.lives = this.maxLives;
    }

    /**
     * Inverse of getOutcomeCode: 1 is WON, -1 LOOSED, anything else NONE.
     */
    public static Outcome resultOf(int code) {
        if (code == 1) {
            return Outcome.WON;
        }
        if (code == -1) {
            return Outcome.LOOSED;
        }

        return Outcome.NONE;
    }

    private boolean isPointInRegion(PointCluster region, int px, int py) {
        // Shape type 1 means a circle described by its points; every other value is tested as a
        // polygon.
        int differenceCount = region.getShapeType();
        Point[] points = region.getPoints();

        if (differenceCount == 1) {
            return isInCircle(px, py, points);
        }

        return isInPolygon(px, py, points);
    }

    /**
     * Derives the circle from its points: the leftmost point gives the centre y, the first point
     * strictly between the x extremes gives the centre x, and the radius is that x's distance to
     * the rightmost x. For (10,50),(50,10),(90,50),(50,90) that gives centre (50,50) and radius
     * 40, so a touch at (60,60), about 14 away, hits. At least one point must lie strictly between
     * the extremes, or orderedPoints.get(0) throws.
     */
    private boolean isInCircle(int px, int py, Point[] points) {
        boolean hit = false;
        Point centerPoint = points[0];
        ArrayList<Point> orderedPoints = new ArrayList<>();
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;

        for (int i = 0; i < points.length; i++) {
            Point point = points[i];
            int x = point.x;
            if (x < minX) {
                centerPoint = point;
                minX = x;
            }
            if (x > maxX) {
                maxX = x;
            }
        }

        for (int i = 0; i < points.length; i++) {
            Point point = points[i];
            int x = point.x;
            if (minX < x && maxX > x) {
                orderedPoints.add(point);
            }
        }

        int cx = orderedPoints.get(0).x;
        int cy = centerPoint.y;
        float radius = Math.abs(cx - maxX);
        double distance = Math.sqrt(Math.pow(px - cx, 2.0d) + Math.pow(py - cy, 2.0d));
        if (distance <= radius) {
            return true;
        }

        return hit;
    }

    // Bounding box check followed by a ray casting test
    private boolean isInPolygon(int px, int py, Point[] points) {
        boolean inside = false;
        Point first = points[0];
        double minX = first.x;
        double maxX = first.x;
        double minY = first.y;
        double maxY = first.y;

        for (int i = 1; i < points.length; i++) {
            Point point = points[i];
            minX = Math.min(point.x, minX);
            maxX = Math.max(point.x, maxX);
            minY = Math.min(point.y, minY);
            maxY = Math.max(point.y, maxY);
        }

        if (px < minX || px > maxX) {
            return false;
        }

        if (py < minY || py > maxY) {
            return false;
        }

        // Each edge whose ends lie on opposite sides of py gets its x at height py, and a touch
        // left of that x flips inside; an odd number of flips means inside. The side test keeps
        // the divisor non-zero, and the arithmetic is integer, so the crossing x is truncated. For
        // the square (0,0),(10,0),(10,10),(0,10) and touch (5,5), only the right edge at x 10 lies
        // to the right, one flip, so inside.
        int previous = points.length - 1;
        for (int i = 0; i < points.length; i++) {
            Point current = points[i];
            boolean currentAbove = current.y > py;
            Point previousPoint = points[previous];
            if (currentAbove != (previousPoint.y > py) &&
                (px < (((previousPoint.x - current.x) * (py - current.y)) / (previousPoint.y - current.y)) + current.x)) {
                inside = !inside;
            }
            previous = i;
        }

        return inside;
    }


    public String getLicenseText() {

        return this.resultText;
    }

    public float getLifeRegainTime() {
        return this.lifeRegainTime;
    }

    public int getMisses() {

        return this.misses;
    }

    public String getAuthor() {

        return this.secondImageName;
    }

    /**
     * Counts regions not yet selected; hasUnfound and checkWin are built on it.
     */
    public int getUnfoundCount() {
        Iterator<PointCluster> it = this.regions.iterator();
        int count = 0;
        while (it.hasNext()) {
            if (!it.next().isSelected()) {
                count++;
            }
        }

        return count;
    }

    public int getMaxLives() {

        return this.maxLives;
    }

    /**
     * Uniform random choice among unselected regions; throws ArithmeticException when all are
     * found, so callers must check hasUnfound first.
     */
    public PointCluster pickRandomUnfoundRegion() {
        List<PointCluster> unfound = new ArrayList<PointCluster>() {
        };
        Iterator<PointCluster> it = this.regions.iterator();
        while (it.hasNext()) {
            PointCluster cluster = it.next();
            if (!cluster.isSelected()) {
                unfound.add(cluster);
            }
        }

        if (unfound.size() > 0) {
            return unfound.get(new Random().nextInt(unfound.size()));
        }

        throw new ArithmeticException();
    }

    /**
     * A null outcome counts as lost.
     */
    public boolean isLost() {
        if (this.outcome == null) {
            return true;
        }

        if (this.outcome == Outcome.LOOSED) {
            return true;
        }

        return false;
    }

    /**
     * Restores lives and timers but keeps the outcome; resetGame also sets the outcome back to
     * NONE.
     */
    public void resetRound() {
        this.lives = this.maxLives;
        this.lifeRegainTime = 7000;
        this.hintCooldown = 0;
    }

    public void resetGame() {
        this.outcome = Outcome.NONE;
        this.lives = this.maxLives;
        this.lifeRegainTime = 7000;
        this.hintCooldown = 0;
    }

    public void setLives(int lives) {

        this.lives = lives;
    }


    public void addRegion(PointCluster region) {
        this.regions.add(region);
    }


    /**
     * Stored in milliseconds: 2.5 s becomes 2500.
     */
    public void setElapsedSeconds(float elapsedSeconds) {
        this.elapsedMillis = 1000 * elapsedSeconds;
    }


    public void setPenalty(int penalty) {

        this.penalty = penalty;
    }

    public void recordHintUsed() {
        this.hintsUsed++;
        this.hintsUsedSinceLast++;
    }

    public void setHintCooldown(float hintCooldown) {

        this.hintCooldown = hintCooldown;
    }

    public void setHintsUsed(int hintsUsed) {
        this.hintsUsed = hintsUsed;
    }

    public void setLevelId(int levelId) {

        this.levelId = levelId;
    }

    public void setStars(int stars) {

        this.stars = stars;
    }

    public void setOutcome(Outcome outcome) {
        this.outcome = outcome;
    }

    public void setLicenseText(String text) {

        this.resultText = text;
    }

    public void setHintText(String text) {

        this.hintText = text;
    }

    public void recordMiss() {
        this.misses++;
        this.missesSinceLast++;
    }


    public void setLifeRegainTime(float lifeRegainTime) {
        this.lifeRegainTime = lifeRegainTime;
    }

    public void setMisses(int misses) {
        this.misses = misses;
    }

    public void consumeLife() {
        this.lives--;
    }

    public void restoreLife() {
        this.lives++;
    }

    public void setAuthor(String name) {

        this.secondImageName = name;
    }

    public void setFirstImageName(String name) {

        this.firstImageName = name;
    }

    public void setBonusImageName(String name) {

        this.bonusImageName = name;
    }

    public boolean isStarted() {
        return this.started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setExtraPenalty(int extraPenalty) {

        this.extraPenalty = extraPenalty;
    }

    public boolean isWon() {
        return this.outcome == Outcome.WON;
    }

    public void addElapsedMillis(float millis) {
        this.elapsedMillis += millis;
    }

    public boolean hasUnfound() {
        return getUnfoundCount() > 0;
    }

    /**
     * Returns an unselected region under the point as soon as one is met; failing that, the last
     * selected region containing it, or null when none does. Where regions overlap, one still to
     * be found wins.
     */
    public PointCluster findRegionAt(int x, int y) {
        PointCluster found = null;
        for (PointCluster region : this.regions) {
            if (isPointInRegion(region, x, y)) {
                if (!region.isSelected()) {
                    return region;
                }
                found = region;
            }
        }
        return found;
    }

    /**
     * Records LOOSED as a side effect, not just a check.
     */
    public boolean checkLoss() {
       if (getLives() <= 0) {
            this.outcome = Outcome.LOOSED;
            return true;
        }

        return false;
    }

    /**
     * With no regions at all the count is 0 and the round counts as won.
     */
    public boolean checkWin() {
        if (getUnfoundCount() == 0) {
            this.outcome = Outcome.WON;
            return true;
        }

        return false;
    }

    /**
     * Replaces the regions list rather than clearing it, so a list obtained earlier from
     * getRegions keeps the old clusters. hintsUsed, levelId and misses are not reset.
     */
    public void resetAll() {
        this.hintsUsedSinceLast = 0;
        this.missesSinceLast = 0;
        this.started = false;
        this.regions = new ArrayList<>();
        this.firstImageName = null;
        this.secondImageName = null;
        this.bonusImageName = null;
        this.resultText = null;
        this.hintText = null;

        this.penalty = 0;
        this.extraPenalty = 0;
        this.lives = this.maxLives;
        this.elapsedMillis = 0;
        this.lifeRegainTime = 7000;
        this.hintCooldown = 0;
        this.outcome = Outcome.NONE;
        this.stars = 0;
        this.paused = false;
    }

    public int getLives() {

        return this.lives;
    }

    public ArrayList<PointCluster> getRegions() {

        return this.regions;
    }

    public int getRegionCount() {

        return this.regions.size();
    }

    public int getFoundCount() {
        Iterator<PointCluster> it = this.regions.iterator();
        int count = 0;
        while (it.hasNext()) {
            if (it.next().isSelected()) {
                count++;
            }
        }

        return count;
    }

    /**
     * Truncates toward zero: 2700 ms reads as 2.
     */
    public int getElapsedSeconds() {
        return (int) (this.elapsedMillis / 1000.0f);
    }

    public Float getHintCooldown() {
        return Float.valueOf(this.hintCooldown);
    }

    public int getHintsUsed() {
        return this.hintsUsed;
    }

    /**
     * Returns the count since the last call and zeroes it, so a second call with no new hints
     * returns 0.
     */
    public int consumeHintsUsedSinceLast() {
        int count = this.hintsUsedSinceLast;
        this.hintsUsedSinceLast = 0;

        return count;
    }

    public int getLevelId() {
        return this.levelId;
    }

    public int getStars() {
        // The stars count only for a won round.
        if (this.outcome != Outcome.WON) {
            return 0;
        }
        return this.stars;
    }

    public Outcome getOutcome() {
        return this.outcome;
    }

    /**
     * Inverse of resultOf; NONE and null both give 0.
     */
    public int getOutcomeCode() {
        Outcome outcome = this.outcome;
        if (outcome == Outcome.WON) {
            return 1;
        }
        if (outcome == Outcome.LOOSED) {
            return -1;
        }
        else {
            return 0;
        }
    }
}
