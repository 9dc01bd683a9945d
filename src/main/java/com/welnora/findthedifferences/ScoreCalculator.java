package com.welnora.findthedifferences;

/**
 * Turns the time, hints and wrong-tap counts into 0–3 points each, then maps the 0–9 total to 1–3
 * stars.
 */
public class ScoreCalculator {
    static int computeStars(int wrong, int hints, int time) {
        int starScore = 0;

        if (time < 90) starScore += 3;
        else if (time < 120) starScore += 2;
        else if (time < 180) starScore += 1;

        if (hints == 0) starScore += 3;
        else if (hints < 2) starScore += 2;
        else if (hints < 3) starScore += 1;

        if (wrong == 0) starScore += 3;
        else if (wrong == 1) starScore += 2;
        else if (wrong < 3) starScore += 1;

        // For example, time 100, hints 0 and wrong 1 score 2 + 3 + 2 = 7, which is above 6 and
        // gives 2 stars; only a perfect 9 gives 3.
        if (starScore == 9) return 3;   // gold: maxed all
        else if (starScore > 6) return 2;  // silver
        else return 1;                      // bronze
    }

    static String medalName(int stars) {
        if (stars == 3) return "medal_gold";
        if (stars == 2) return "medal_silver";
        return "medal_bronze";
    }
}
