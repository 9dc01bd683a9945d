/*
 * Checks two pieces of round logic without a device. The first is the star and medal rules in
 * ScoreCalculator. The second is how RoundState picks the tapped region among the PointCluster
 * shapes added to it. Each test builds its own RoundState, so no state carries over between tests.
 */
package com.welnora.findthedifferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Point;

import org.junit.Test;

import app.adapters.PointCluster;

public class RoundRulesTest {

    @Test
    public void starsFollowTimeHintsAndMistakes() {
        // The cases pin the edges of the rules: with the first two arguments at zero, a third of
        // 89 still gives three stars while 100 gives two, and 3, 3, 200 leaves one.
        assertEquals(3, ScoreCalculator.computeStars(0, 0, 89));
        assertEquals(2, ScoreCalculator.computeStars(0, 0, 100));
        assertEquals(2, ScoreCalculator.computeStars(1, 1, 60));
        assertEquals(1, ScoreCalculator.computeStars(3, 3, 200));
        assertEquals("medal_gold", ScoreCalculator.medalName(3));
        assertEquals("medal_bronze", ScoreCalculator.medalName(1));
    }

    /**
     * Pairs consecutive values into points, so points(10, 50, 50, 10) gives (10,50) and (50,10);
     * an odd trailing value is dropped by the integer division.
     */
    private static Point[] points(int... xy) {
        Point[] points = new Point[xy.length / 2];
        for (int i = 0; i < points.length; i++) {
            points[i] = new Point(xy[2 * i], xy[2 * i + 1]);
        }
        return points;
    }

    @Test
    public void findRegionAtHitsCirclesAndPolygons() {
        RoundState round = new RoundState();
        PointCluster circle = new PointCluster(points(10, 50, 50, 10, 90, 50, 50, 90), 0, 1);
        PointCluster triangle = new PointCluster(points(200, 200, 300, 200, 200, 300), 0, 3);
        round.addRegion(circle);
        round.addRegion(triangle);

        // (50,85) lies 35 from (50,50), the centre of the four points, which sit 40 from it.
        // (80,80) is inside their 10..90 bounding box yet about 42 from the centre, so a plain box
        // test would wrongly report a hit.
        assertSame(circle, round.findRegionAt(50, 85));
        assertNull(round.findRegionAt(80, 80));
        // The triangle's long edge is x + y = 500. (220,220) sums to 440 and is inside, while
        // (290,290) sums to 580 and misses though it sits within the 200..300 box.
        assertSame(triangle, round.findRegionAt(220, 220));
        assertNull(round.findRegionAt(290, 290));
    }

    @Test
    public void anUnfoundRegionWinsOverAFoundOne() {
        RoundState round = new RoundState();
        // The larger square, built with the extra true argument, encloses the open one, so (50,50)
        // lies in both. The open region must win even though it was added second. (10,10) lies
        // only in the found square and still returns it.
        PointCluster found = new PointCluster(points(0, 0, 100, 0, 100, 100, 0, 100), 0, 4, true);
        PointCluster open = new PointCluster(points(40, 40, 60, 40, 60, 60, 40, 60), 0, 4);
        round.addRegion(found);
        round.addRegion(open);

        assertSame(open, round.findRegionAt(50, 50));
        assertSame(found, round.findRegionAt(10, 10));
    }
}
