package com.valleRen.tracking.behavioral.statistics;

import java.util.Arrays;

/**
 * Autocorrelation analyzer — detects persistent patterns in timing sequences.
 *
 * <ul>
 *   <li>Autocorrelation at arbitrary lags</li>
 *   <li>Runs test (Wald–Wolfowitz)</li>
 *   <li>Change-point detection</li>
 *   <li>Sequential correlation</li>
 * </ul>
 */
public class AutocorrelationAnalyzer {

    private AutocorrelationAnalyzer() { }

    // ── Autocorrelation ───────────────────────────────────────────────────

    /**
     * Compute autocorrelation function (ACF) at a given lag.
     *
     * <p>ACF(lag) = Σ [(x[i] - mean) * (x[i+lag] - mean)] / Σ [(x[i] - mean)²]
     *
     * @param values  Array of double values
     * @param length  Number of elements to use
     * @param lag     Lag value (≥ 1)
     * @return Autocorrelation coefficient (-1 to +1), or 0 if insufficient data
     */
    public static double acf(double[] values, int length, int lag) {
        // Too few values or an out-of-range lag return 0, which cannot be told apart from no
        // correlation.
        if (length < 10 || length <= lag || lag < 1) {
            return 0.0;
        }

        // Compute mean
        double mean = 0;
        for (int i = 0; i < length; i++) {
            mean += values[i];
        }
        mean /= length;

        // Compute numerator and denominator
        double numerator = 0;
        double denominator = 0;
        // The denominator sums all length terms but the numerator only length − lag pairs, which
        // pulls results toward 0 as lag grows. Example: ten alternating ±1 values at lag 1 give -9
        // / 10 = -0.9.
        for (int i = 0; i < length; i++) {
            double diff = values[i] - mean;
            denominator += diff * diff;
            if (i < length - lag) {
                double diffLag = values[i + lag] - mean;
                numerator += diff * diffLag;
            }
        }

        // A constant series has no variance and returns 0.
        if (denominator < 1e-12) return 0.0;
        return numerator / denominator;
    }

    /**
     * Compute ACF for multiple lag values.
     *
     * @param values      Array of double values
     * @param length      Number of elements
     * @param maxLag      Maximum lag to compute (inclusive)
     * @param output      Array to store results (caller must pre-allocate size >= maxLag)
     */
    public static void acfMultiple(double[] values, int length, int maxLag, double[] output) {
        // The loop stops below length. Output slots past that are left untouched.
        for (int lag = 1; lag <= maxLag && lag < length; lag++) {
            output[lag - 1] = acf(values, length, lag);
        }
    }

    // ── Runs Test ─────────────────────────────────────────────────────────

    /**
     * Wald–Wolfowitz runs test.
     * Tests whether the observed above/below median pattern is random.
     *
     * <h3>Algorithm:</h3>
     * <ol>
     *   <li>Compute median</li>
     *   <li>Classify each value as above (+1) or below (-1) median</li>
     *   <li>Count runs (consecutive same-sign sequences)</li>
     *   <li>Compute Z-score vs expected runs under randomness</li>
     * </ol>
     *
     * @param values  Array of double values
     * @param length  Number of elements
     * @return Runs test Z-score (negative = clustered/underdispersed, positive = alternating)
     */
    public static double runsTestZScore(double[] values, int length) {
        // Fewer than 20 values give a z-score of 0.
        if (length < 20) return 0.0;

        // Compute median
        double median = quickMedian(values, length);

        // Classify above/below median
        int nAbove = 0, nBelow = 0, runs = 1;
        // Values equal to the median count as above.
        boolean previousAbove = values[0] >= median;
        if (previousAbove) nAbove++; else nBelow++;

        for (int i = 1; i < length; i++) {
            boolean currentAbove = values[i] >= median;
            if (currentAbove) nAbove++; else nBelow++;
            if (currentAbove != previousAbove) {
                runs++;
                previousAbove = currentAbove;
            }
        }

        // All values on one side, e.g. a constant series, gives 0.
        if (nAbove == 0 || nBelow == 0) return 0.0;

        // Expected runs and variance
        double n = length;
        double r = nAbove;
        double s = nBelow;
        // Example: r = s = 10, n = 20 gives 11 expected runs and variance 36000 / 7600 ≈ 4.74 (sd
        // ≈ 2.18). Twenty runs (pure alternation) give z ≈ (20 − 11) / 2.18 ≈ 4.1.
        double expectedRuns = 1.0 + (2.0 * r * s) / n;
        double variance = (2.0 * r * s * (2.0 * r * s - n)) / (n * n * (n - 1.0));

        if (variance <= 0.0) return 0.0;

        // Z-score
        double zScore = (runs - expectedRuns) / Math.sqrt(variance);
        return zScore;
    }

    // ── Change Point Detection ────────────────────────────────────────────

    /**
     * Change-point detection based on mean shift detection.
     *
     * @return ChangePointResult with location and magnitude, or null if fewer than 20 values
     */
    public static ChangePointResult detectChangePoint(double[] values, int length) {
        // Callers must handle null here. A constant series returns a non-null, non-significant
        // result.
        if (length < 20) return null;

        // Compute overall mean
        double totalSum = 0;
        for (int i = 0; i < length; i++) totalSum += values[i];
        double overallMean = totalSum / length;

        // Compute overall std
        double totalVar = 0;
        for (int i = 0; i < length; i++) {
            double d = values[i] - overallMean;
            totalVar += d * d;
        }
        totalVar /= length;
        double overallStdDev = Math.sqrt(totalVar);

        if (overallStdDev < 1e-12) {
            return new ChangePointResult(0, 0.0, 0.0, false);
        }

        // Test each possible split point (but require at least 10% on each side)
        double maxStat = 0.0;
        int bestK = 0;

        double leftSum = 0;
        // Each side keeps at least 10 values, or 10% of length if that is larger. With length 20
        // only k = 10 is tested; with length 200, k runs from 20 to 180.
        int minSplit = Math.max(10, length / 10);

        // Running left sum; the first loop iteration adds values[minSplit - 1]
        for (int i = 0; i < minSplit - 1; i++) {
            leftSum += values[i];
        }

        for (int k = minSplit; k <= length - minSplit; k++) {
            leftSum += values[k - 1];
            double leftMean = leftSum / k;
            double rightMean = (totalSum - leftSum) / (length - k);

            // CuSUM-like statistic (standardized)
            double diff = Math.abs(leftMean - rightMean);
            // The standard error uses the whole-series deviation, which already includes any shift
            // between the halves.
            double se = overallStdDev * Math.sqrt(1.0 / k + 1.0 / (length - k));
            double stat = diff / se;

            // Strict > keeps the earliest split on ties.
            if (stat > maxStat) {
                maxStat = stat;
                bestK = k;
            }
        }

        boolean isSignificant = maxStat > 3.0;  // Z > 3 is strong evidence of change

        // Compute magnitude as z-score of mean shift
        double leftMean = 0;
        for (int i = 0; i < bestK; i++) leftMean += values[i];
        leftMean /= bestK;

        double rightMean = 0;
        for (int i = bestK; i < length; i++) rightMean += values[i];
        rightMean /= (length - bestK);

        // The sign is kept: positive means values after the split are higher.
        double shiftMagnitude = (rightMean - leftMean) / overallStdDev;

        return new ChangePointResult(bestK, maxStat, shiftMagnitude, isSignificant);
    }

    /** Result of change-point detection. */
    public static class ChangePointResult {
        private final int location;
        private final double statistic;
        private final double shiftMagnitude;  // z-score of mean shift
        private final boolean significant;

        public ChangePointResult(int location, double statistic, double shiftMagnitude, boolean significant) {
            this.location = location;
            this.statistic = statistic;
            this.shiftMagnitude = shiftMagnitude;
            this.significant = significant;
        }

        public int location() { return location; }
        public double statistic() { return statistic; }
        public double shiftMagnitude() { return shiftMagnitude; }
        public boolean isSignificant() { return significant; }
    }

    // ── Sequential Correlation ────────────────────────────────────────────

    /**
     * Compute the Pearson correlation between each value and its successor.
     *
     * @param values  Array of double values
     * @param length  Number of elements
     * @return Correlation coefficient (-1 to +1)
     */
    public static double sequentialCorrelation(double[] values, int length) {
        if (length < 10) return 0.0;

        // This uses n − 1 pairs with a separate mean for each side. It is not the same value as
        // acf(values, length, 1).
        int n = length - 1;
        double sumX = 0, sumY = 0;

        for (int i = 0; i < n; i++) {
            sumX += values[i];
            sumY += values[i + 1];
        }

        double meanX = sumX / n;
        double meanY = sumY / n;

        double num = 0, denX = 0, denY = 0;
        for (int i = 0; i < n; i++) {
            double dx = values[i] - meanX;
            double dy = values[i + 1] - meanY;
            num += dx * dy;
            denX += dx * dx;
            denY += dy * dy;
        }

        double den = Math.sqrt(denX * denY);
        return den < 1e-12 ? 0.0 : num / den;
    }

    // ── Helper ────────────────────────────────────────────────────────────

    private static double quickMedian(double[] values, int length) {
        // Sorting a copy leaves the caller's array order intact. An even length averages the two
        // middle values.
        double[] sorted = new double[length];
        System.arraycopy(values, 0, sorted, 0, length);
        Arrays.sort(sorted);
        if (length % 2 == 0) {
            return (sorted[length / 2 - 1] + sorted[length / 2]) / 2.0;
        }
        return sorted[length / 2];
    }
}
