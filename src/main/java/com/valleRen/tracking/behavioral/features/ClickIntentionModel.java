package com.valleRen.tracking.behavioral.features;

import com.valleRen.tracking.behavioral.collection.EventCollector;
import com.valleRen.tracking.behavioral.collection.MouseEventRecord;
import com.valleRen.tracking.behavioral.collection.RingBuffer;
import com.valleRen.tracking.behavioral.statistics.AutocorrelationAnalyzer;
import com.valleRen.tracking.behavioral.statistics.IncrementalStats;

/**
 * Click-intention consistency model.
 *
 * Features: click-intention consistency — whether mouse path behavior and
 * click target selection are consistent with natural intentionality.
 *
 * Strategy:
 * 1. Correlate path duration with path distance (Fitts' law)
 * 2. Correlate movement speed with click scatter (speed-accuracy tradeoff)
 * 3. Measure sequential correlation of path durations
 * 4. Measure how often the cursor comes to a near stop before the click
 */
public class ClickIntentionModel {

    /** Intention consistency output. */
    public static class IntentionConsistency {
        /** Distance vs movement duration correlation. */
        public final double distanceVsTimeCorrelation;  // Fitts' law conformity
        /** Speed-accuracy tradeoff conformity. */
        public final double speedVsScatterCorrelation;
        /** Sequential correlation of path durations. */
        public final double intervalVsNextCorrelation;
        /** Fraction of paths that slowed to a near stop before the click. */
        public final double meanDwellTimeMs;
        /** Variance of the per-path dwell indicator. */
        public final double dwellTimeVariance;
        /** Estimated naturalness of click intentionality = [0.0, 1.0]. */
        public final double intentionNaturalness;
        /** Number of samples used. */
        public final int sampleCount;

        public IntentionConsistency(double distanceVsTimeCorrelation,
                                     double speedVsScatterCorrelation,
                                     double intervalVsNextCorrelation,
                                     double meanDwellTimeMs,
                                     double dwellTimeVariance,
                                     double intentionNaturalness,
                                     int sampleCount) {
            this.distanceVsTimeCorrelation = distanceVsTimeCorrelation;
            this.speedVsScatterCorrelation = speedVsScatterCorrelation;
            this.intervalVsNextCorrelation = intervalVsNextCorrelation;
            this.meanDwellTimeMs = meanDwellTimeMs;
            this.dwellTimeVariance = dwellTimeVariance;
            this.intentionNaturalness = intentionNaturalness;
            this.sampleCount = sampleCount;
        }

        public static IntentionConsistency defaultConsistency(int length) {
            return new IntentionConsistency(0, 0, 0, 0, 0, 0, length);
        }
    }

    private final double[] distances = new double[100];
    private final double[] durations = new double[100];
    private final double[] speeds = new double[100];
    private final double[] scatters = new double[100];

    public IntentionConsistency analyze(
            RingBuffer<MouseEventRecord> clicks,
            RingBuffer<EventCollector.CompletedPath> paths,
            RingBuffer<Long> intervalRing) {

        int pathCount = paths.size();
        int clickCount = clicks.size();
        // With fewer than five paths or clicks, the result is all zeros and sampleCount is the
        // smaller of the two sizes.
        if (pathCount < 5 || clickCount < 5) {
            return IntentionConsistency.defaultConsistency(Math.min(pathCount, clickCount));
        }

        // Only the newest paths are used, at most 100. Index pathCount - n + i walks the last n
        // entries of the buffer in order.
        int n = Math.min(pathCount, 100);

        // Collect data for Fitts'-law correlation
        int accN = 0;
        for (int i = 0; i < n; i++) {
            EventCollector.CompletedPath p = paths.get(pathCount - n + i);
            // Paths with no points, or covering 15 px or less, are dropped, so accN can be smaller
            // than n. Only the first accN slots are filled; later slots may hold values from an
            // earlier call.
            if (p.pointCount() > 0 && p.straightLineDistance() > 15) {
                distances[accN] = p.straightLineDistance();
                speeds[accN] = p.meanVelocity();
                durations[accN] = p.pathDurationMs();
                accN++;
            }
        }

        // Compute scatter from click offsets
        int scatterN = 0;
        // This always holds, because clickCount >= 5 was checked above.
        if (clickCount >= 3) {
            // nc clicks give nc - 1 gaps, so n + 1 caps the scatters at n. Example: 50 clicks and
            // n = 30 gives nc = 31 and 30 gaps from the last 31 clicks.
            int nc = Math.min(clickCount, n + 1);
            for (int i = 1; i < nc && scatterN < n; i++) {
                MouseEventRecord curr = clicks.get(clickCount - nc + i);
                MouseEventRecord prev = clicks.get(clickCount - nc + i - 1);
                double dx = curr.x() - prev.x();
                double dy = curr.y() - prev.y();
                scatters[scatterN] = Math.sqrt(dx * dx + dy * dy);
                scatterN++;
            }
        }

        // Fitts' law correlation: distance vs movement duration
        double distVsTime = accN >= 5 ? pearsonCorrelation(distances, durations, accN) : 0;
        // Speed-accuracy tradeoff
        int speedAccN = Math.min(accN, scatterN);
        double speedVsScatter = speedAccN >= 5 ? pearsonCorrelation(speeds, scatters, speedAccN) : 0;

        // Sequential correlation of path durations
        double intervalCorr = 0;
        // This needs at least ten paths. It uses all n recent paths, not only the filtered ones.
        if (n >= 10) {
            double[] intArr = new double[n];
            for (int i = 0; i < n; i++) intArr[i] = paths.get(pathCount - n + i).pathDurationMs();
            intervalCorr = AutocorrelationAnalyzer.sequentialCorrelation(intArr, n);
        }

        // Dwell analysis (based on speed at click)
        IncrementalStats dwellStats = new IncrementalStats();
        double meanPathDistance = 0;
        for (int i = 0; i < n; i++) {
            EventCollector.CompletedPath p = paths.get(pathCount - n + i);
            meanPathDistance += p.straightLineDistance();
            // Each path adds 1 if it slowed below 0.05 and had points, and 0 otherwise. The mean
            // is therefore a fraction in [0, 1], which is reported as meanDwellTimeMs.
            if (p.speedAtClick() < 0.05 && p.pointCount() > 0) {
                dwellStats.update(1.0);  // Dwelled before click
            } else {
                dwellStats.update(0.0);
            }
        }
        // n is at least 5 here, so the zero branch is never taken.
        meanPathDistance = n > 0 ? meanPathDistance / n : 0;

        // Compute naturalness heuristic
        double naturalness = 0;
        if (accN < 5) {
            // Not enough movement data; neutral for tiny moves, slightly lower otherwise
            naturalness = meanPathDistance < 5 ? 0.5 : 0.4;
        } else {
            // Fitts' law: distance should positively correlate with duration
            double fittsScore = clampScore(distVsTime, 0.3, 0.9);
            // Speed-accuracy: faster movement = more scatter (positive correlation)
            double speedAccScore = clampScore(speedVsScatter, 0.1, 0.7);
            // Sequential correlation: some serial dependence in durations scores as natural
            double seqScore = Math.abs(intervalCorr) > 0.05 ? 1.0 : 0.0;

            // The weights sum to 1.0, so naturalness stays within [0, 1]. Example: 0.5, 1.0 and
            // 1.0 give 0.25 + 0.3 + 0.2 = 0.75.
            naturalness = fittsScore * 0.5 + speedAccScore * 0.3 + seqScore * 0.2;
        }

        // sampleCount is accN, the count of filtered paths, not n.
        return new IntentionConsistency(
                distVsTime, speedVsScatter, intervalCorr,
                dwellStats.mean(), dwellStats.variance(),
                naturalness, accN);
    }

    /** Pearson product-moment correlation. */
    static double pearsonCorrelation(double[] x, double[] y, int n) {
        // Fewer than three pairs gives 0. A constant series makes den near zero and also gives 0
        // instead of NaN.
        if (n < 3) return 0;
        double mx = 0, my = 0;
        for (int i = 0; i < n; i++) { mx += x[i]; my += y[i]; }
        mx /= n; my /= n;
        double num = 0, dx2 = 0, dy2 = 0;
        for (int i = 0; i < n; i++) {
            double dx = x[i] - mx, dy = y[i] - my;
            num += dx * dy;
            dx2 += dx * dx;
            dy2 += dy * dy;
        }
        double den = Math.sqrt(dx2 * dy2);
        return den < 1e-12 ? 0 : num / den;
    }

    /**
     * This is a linear rescale clamped to [0, 1], and it assumes maxExpected > minExpected.
     */
    private double clampScore(double value, double minExpected, double maxExpected) {
        if (value <= minExpected) return 0;
        if (value >= maxExpected) return 1.0;
        return (value - minExpected) / (maxExpected - minExpected);
    }
}
