package com.valleRen.tracking.behavioral.features;

import com.valleRen.tracking.behavioral.collection.EventCollector;
import com.valleRen.tracking.behavioral.collection.MouseEventRecord;
import com.valleRen.tracking.behavioral.collection.RingBuffer;
import com.valleRen.tracking.behavioral.statistics.IncrementalStats;

/**
 * Human imperfection model.
 *
 * Features: human imperfection — modeling the micro-variations in
 * natural human input: hesitation, corrections, abandoned movements,
 * and near-miss clicks.
 *
 * Strategy:
 * 1. Detect corrections (direction reversals within a path)
 * 2. Detect hesitations (long pause before a click with few movements)
 * 3. Detect abandoned movements (long, inefficient paths)
 * 4. Detect near-miss clicks and low-speed clicks
 * 5. Measure drift of intervals over the session
 * 6. Combine the available factors into an imperfection score
 */
public class HumanImperfectionModel {

    /** Imperfection profile output. */
    public static class ImperfectionProfile {
        /** Rate of movement direction reversals per path. */
        public final double correctionRate;
        /** Overshoot rate (currently always 0). */
        public final double overshootRate;
        /** Rate of hesitation events per click. */
        public final double hesitationRate;
        /** Rate of abandoned (long, inefficient) movements per path. */
        public final double abandonedMovementRate;
        /** Rate of near-miss clicks (between 2 and 8 px from the previous click). */
        public final double nearMissRate;
        /** Rate of low-speed clicks per path. */
        public final double lowSpeedClickRate;
        /** Coefficient of variation of mean path speed over the session. */
        public final double speedVarianceOverSession;
        /** Drift indicator (shift of mean interval between session halves, in first-half std devs). */
        public final double intervalDriftRate;
        /** Composite imperfection score = [0.0, 1.0]; higher means more imperfection. */
        public final double imperfectionScore;
        /** Number of analyzed events. */
        public final int sampleCount;

        public ImperfectionProfile(double correctionRate, double overshootRate,
                                    double hesitationRate, double abandonedMovementRate,
                                    double nearMissRate, double lowSpeedClickRate,
                                    double speedVarianceOverSession, double intervalDriftRate,
                                    double imperfectionScore, int sampleCount) {
            this.correctionRate = correctionRate;
            this.overshootRate = overshootRate;
            this.hesitationRate = hesitationRate;
            this.abandonedMovementRate = abandonedMovementRate;
            this.nearMissRate = nearMissRate;
            this.lowSpeedClickRate = lowSpeedClickRate;
            this.speedVarianceOverSession = speedVarianceOverSession;
            this.intervalDriftRate = intervalDriftRate;
            this.imperfectionScore = imperfectionScore;
            this.sampleCount = sampleCount;
        }

        public static ImperfectionProfile defaultProfile(int length) {
            return new ImperfectionProfile(
                    0, 0, 0, 0, 0, 0, 0, 0,
                    0.5, length);
        }
    }

    /** Analyze human imperfection patterns. */
    public ImperfectionProfile analyze(
            RingBuffer<EventCollector.CompletedPath> paths,
            RingBuffer<MouseEventRecord> clicks,
            RingBuffer<Long> intervals) {

        int pathCount = paths.size();
        int clickCount = clicks.size();
        int intervalCount = intervals.size();

        // The default is returned only when both paths and clicks are below three. Example: 0
        // paths and 10 clicks still proceeds.
        if (pathCount < 3 && clickCount < 3) {
            return ImperfectionProfile.defaultProfile(Math.max(pathCount, clickCount));
        }

        // --- Correction rate: total direction reversals per path ---
        int totalCorrections = 0;
        int abandonedCount = 0;
        int lowSpeedClickCount = 0;
        IncrementalStats speedVariance = new IncrementalStats();

        // This scans the whole buffers, not a recent window as the other models do.
        for (int i = 0; i < pathCount; i++) {
            EventCollector.CompletedPath p = paths.get(i);
            totalCorrections += p.directionReversals();

            // Low-speed click = inaccurate/unintentional click
            if (p.pointCount() > 0 && p.speedAtClick() < 0.02) {
                lowSpeedClickCount++;
            }

            // Abandoned movement: long path with low efficiency
            if (p.pathEfficiency() < 0.3 && p.totalDistance() > 100) {
                abandonedCount++;
            }

            speedVariance.update(p.meanVelocity());
        }

        // --- Hesitation rate: long gaps before clicks ---
        int hesitationCount = 0;
        if (clickCount >= 2) {
            for (int i = 1; i < clickCount; i++) {
                MouseEventRecord curr = clicks.get(i);
                // Hesitation: long pause before click with minimal movement
                if (curr.timeSinceLastClickMs() > 3000 && curr.movesSinceLastClick() >= 2
                        && curr.movesSinceLastClick() < 5) {
                    hesitationCount++;
                }
            }
        }

        // --- Near-miss rate: clicks between 2 and 8 px from the previous ---
        int nearMissCount = 0;
        if (clickCount >= 3) {
            // Starting at 2 skips the pair of clicks 0 and 1. Example: 10 clicks are checked as 8
            // pairs, matching the clickCount - 2 denominator below.
            for (int i = 2; i < clickCount; i++) {
                MouseEventRecord curr = clicks.get(i);
                MouseEventRecord prev = clicks.get(i - 1);
                double dist = Math.sqrt(
                        Math.pow(curr.x() - prev.x(), 2) +
                        Math.pow(curr.y() - prev.y(), 2));
                // The bounds are strict: gaps of exactly 2 or 8 px are not counted, and neither
                // are repeated clicks at the same spot.
                if (dist > 2 && dist < 8) {
                    nearMissCount++;
                }
            }
        }

        // --- Interval drift: do intervals change systematically over session? ---
        double intervalDrift = 0;
        if (intervalCount >= 20) {
            // With an odd count, the second half gets the extra interval. Example: 21 intervals
            // split into 10 and 11.
            int half = intervalCount / 2;
            IncrementalStats firstHalf = new IncrementalStats();
            IncrementalStats secondHalf = new IncrementalStats();
            for (int i = 0; i < half; i++) firstHalf.update(intervals.get(i));
            for (int i = half; i < intervalCount; i++) secondHalf.update(intervals.get(i));
            // A constant first half leaves drift at 0 instead of dividing by zero. A positive
            // drift means intervals lengthened over the session.
            if (firstHalf.stdDev() > 0) {
                intervalDrift = (secondHalf.mean() - firstHalf.mean()) / firstHalf.stdDev();
            }
        }

        // Compute rates as fraction of total activity
        double correctionRate = pathCount > 0 ? (double) totalCorrections / pathCount : 0;
        double overshootRate = 0; // Not measured
        // Each denominator equals the number of click pairs examined above.
        double hesitationRate = clickCount > 1 ? (double) hesitationCount / (clickCount - 1) : 0;
        double abandonRate = pathCount > 0 ? (double) abandonedCount / pathCount : 0;
        double nearMissRateVal = clickCount > 2 ? (double) nearMissCount / (clickCount - 2) : 0;
        double lowSpeedRate = pathCount > 0 ? (double) lowSpeedClickCount / pathCount : 0;

        double speedVarOverSession = speedVariance.coefficientOfVariation();

        // Composite imperfection score
        double score = 0;
        int factors = 0;
        if (pathCount >= 3) {
            // Each term is capped at 1, so score / factors stays in [0, 1]. The multipliers set
            // where a term saturates: a correction rate of 0.5, hesitation of 0.2, abandonment of
            // 0.1, and a speed CoV of 0.5.
            score += Math.min(1.0, correctionRate * 2.0);
            score += Math.min(1.0, hesitationRate * 5.0);
            score += Math.min(1.0, abandonRate * 10.0);
            score += Math.min(1.0, speedVarOverSession * 2.0);
            factors += 4;
        }
        // Near misses saturate at a rate of 0.1 and low-speed clicks at about 0.33.
        if (clickCount >= 5) {
            score += Math.min(1.0, nearMissRateVal * 10.0);
            score += Math.min(1.0, lowSpeedRate * 3.0);
            factors += 2;
        }
        if (intervalCount >= 20) {
            // Drift saturates at a shift of two first-half standard deviations.
            score += Math.min(1.0, Math.abs(intervalDrift) * 0.5);
            factors++;
        }

        // factors is zero only when paths < 3, clicks < 5 and intervals < 20 all hold. Example: 2
        // paths, 4 clicks and 10 intervals gives the neutral 0.5.
        double imperfectionScore = factors > 0 ? score / factors : 0.5;

        return new ImperfectionProfile(
                correctionRate, overshootRate, hesitationRate, abandonRate,
                nearMissRateVal, lowSpeedRate, speedVarOverSession,
                intervalDrift, imperfectionScore,
                Math.max(pathCount, clickCount));
    }
}
