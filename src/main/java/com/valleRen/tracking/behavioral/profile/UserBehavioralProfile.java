package com.valleRen.tracking.behavioral.profile;

import com.valleRen.tracking.behavioral.collection.RingBuffer;
import com.valleRen.tracking.behavioral.features.MovementBiomechanics;
import com.valleRen.tracking.behavioral.features.TimingFeatures;

/**
 * Maintains an adaptive behavioral baseline (EMA profile) for a specific player.
 * <p>
 * This profile learns what "normal" looks like for this player over time and
 * compares current metrics against the historical baseline. A sudden deviation
 * from the baseline indicates either:
 * <ul>
 *   <li>The player has switched from human to automated behavior</li>
 *   <li>The player has changed their legitimate play style</li>
 *   <li>The data is too noisy to compare</li>
 * </ul>
 * </p>
 * <p>
 * All baseline values use Exponential Moving Average to smoothly adapt
 * while resisting sharp short-term fluctuations.
 * </p>
 */
public class UserBehavioralProfile {
    
    private static final double LEARNING_RATE = 0.02; // EMA smoothing factor (low = slow adaptation)
    private static final double MIN_MATURITY_WINDOWS = 5.0; // Need this many windows before comparing
    
    // --- Baseline values (EMA) ---
    private double baselineIntervalMean = -1;
    private double baselineIntervalCV = -1;
    private double baselinePathEfficiency = -1;
    private double baselineSpeedAtClick = -1;
    private double baselineAccelZeroCrossings = -1;
    private double baselineSampleEntropy = -1;
    
    // --- Variance tracking (for computing z-scores) ---
    private final RingBuffer<Double> intervalMeanHistory = new RingBuffer<>(50);
    private final RingBuffer<Double> intervalCVHistory = new RingBuffer<>(50);
    private final RingBuffer<Double> pathEffHistory = new RingBuffer<>(50);
    
    private int windowsProcessed = 0;

    /**
     * Update the baseline with new feature measurements.
     * Only updates if the current scoring probability is low (likely human).
     *
     * @param timing Current timing profile
     * @param movement Current movement profile  
     * @param currentProbability Current automation probability (0-100)
     */
    public void updateBaseline(TimingFeatures.TimingProfile timing, 
                                MovementBiomechanics.MovementProfile movement,
                                double currentProbability) {
        
        // Only update baseline when we're reasonably confident the behavior is human
        if (currentProbability >= 50.0) return;
        
        // This is counted for every low-probability window, even when neither block below
        // qualifies. Maturity can therefore be reached while some baselines are still at -1.
        windowsProcessed++;
        
        // Timing baselines
        if (timing.intervalCount >= 10) {
            baselineIntervalMean = ema(baselineIntervalMean, timing.meanInterval);
            baselineIntervalCV = ema(baselineIntervalCV, timing.coefficientOfVariation);
            // The history keeps raw per-window values, not the EMA, so the spread reflects
            // window-to-window variation.
            intervalMeanHistory.add(timing.meanInterval);
            intervalCVHistory.add(timing.coefficientOfVariation);
            
            if (timing.sampleEntropy >= 0) {
                baselineSampleEntropy = ema(baselineSampleEntropy, timing.sampleEntropy);
            }
        }
        
        // Movement baselines
        if (movement.pathCount >= 3) {
            baselinePathEfficiency = ema(baselinePathEfficiency, movement.meanPathEfficiency);
            baselineSpeedAtClick = ema(baselineSpeedAtClick, movement.meanSpeedAtClick);
            baselineAccelZeroCrossings = ema(baselineAccelZeroCrossings, movement.meanAccelZeroCrossings);
            pathEffHistory.add(movement.meanPathEfficiency);
        }
    }

    /**
     * Compare the current session's features against the player's historical baseline.
     * Returns a deviation score that indicates how different the current behavior is.
     *
     * @param timing Current timing profile
     * @param movement Current movement profile
     * @return DeviationReport or null if insufficient baseline data
     */
    public DeviationReport computeDeviation(TimingFeatures.TimingProfile timing,
                                             MovementBiomechanics.MovementProfile movement) {
        if (windowsProcessed < MIN_MATURITY_WINDOWS) {
            return null; // Not enough baseline data yet
        }
        
        double totalDeviation = 0.0;
        int factors = 0;
        
        // Timing deviations
        if (baselineIntervalMean > 0 && timing.intervalCount >= 10) {
            double dev = normalizedDeviation(timing.meanInterval, baselineIntervalMean, 
                    calculateStdDev(intervalMeanHistory));
            totalDeviation += dev;
            factors++;
        }
        
        if (baselineIntervalCV >= 0 && timing.intervalCount >= 10) {
            double dev = normalizedDeviation(timing.coefficientOfVariation, baselineIntervalCV,
                    calculateStdDev(intervalCVHistory));
            totalDeviation += dev;
            factors++;
        }
        
        // Movement deviations
        if (baselinePathEfficiency >= 0 && movement.pathCount >= 3) {
            double dev = normalizedDeviation(movement.meanPathEfficiency, baselinePathEfficiency,
                    calculateStdDev(pathEffHistory));
            totalDeviation += dev;
            factors++;
        }
        
        // A mature profile still returns null when no factor qualifies for this window.
        if (factors == 0) return null;
        
        double avgDeviation = totalDeviation / factors;
        // The threshold applies to the average across factors, so a single large deviation can be
        // diluted by steady ones.
        boolean isShift = avgDeviation > 2.0; // More than 2σ deviation = likely behavior change
        
        return new DeviationReport(avgDeviation, isShift, windowsProcessed, factors);
    }

    /**
     * Report on how much the current session deviates from historical baseline.
     */
    public static class DeviationReport {
        public final double overallDeviation;  // Average normalized deviation in σ units
        public final boolean isBehaviorShift;  // True if deviation suggests behavior change
        /**
         * This is windowsProcessed, not the number of history samples.
         */
        public final int sampleCount;
        public final int factorsCompared;

        public DeviationReport(double overallDeviation, boolean isBehaviorShift, int sampleCount, int factorsCompared) {
            this.overallDeviation = overallDeviation;
            this.isBehaviorShift = isBehaviorShift;
            this.sampleCount = sampleCount;
            this.factorsCompared = factorsCompared;
        }
    }

    // Getters
    public int getMaturityScore() {
        // The score rises 10 points per accepted window and stays capped at 100.
        return Math.min(100, windowsProcessed * 10); // Reaches 100 at 10 good windows
    }
    
    /**
     * Restoring the -1 sentinels makes the next ema call seed from the first value again.
     */
    public void reset() {
        baselineIntervalMean = -1;
        baselineIntervalCV = -1;
        baselinePathEfficiency = -1;
        baselineSpeedAtClick = -1;
        baselineAccelZeroCrossings = -1;
        baselineSampleEntropy = -1;
        intervalMeanHistory.clear();
        intervalCVHistory.clear();
        pathEffHistory.clear();
        windowsProcessed = 0;
    }
    
    // --- Internal helpers ---
    private double calculateStdDev(RingBuffer<Double> buffer) {
        int count = buffer.size();
        // With fewer than 2 samples the spread is 0, so normalizedDeviation falls back to its
        // floor.
        if (count < 2) return 0;
        
        double sum = 0;
        for (int i = 0; i < count; i++) sum += buffer.get(i);
        double mean = sum / count;
        
        double sqDiffSum = 0;
        for (int i = 0; i < count; i++) {
            double diff = buffer.get(i) - mean;
            sqDiffSum += diff * diff;
        }
        // This is the population deviation, dividing by count rather than count - 1.
        return Math.sqrt(sqDiffSum / count);
    }
    
    private double ema(double current, double newValue) {
        // Any negative baseline counts as unset, so the first qualifying value seeds it directly.
        // A negative measurement would also leave it unset, and the next value would replace it.
        if (current < 0) return newValue; // First value
        // With a baseline of 100 and a new value of 150, the result is 0.98*100 + 0.02*150 = 101.
        // An old value's weight halves after about 34 windows.
        return current * (1.0 - LEARNING_RATE) + newValue * LEARNING_RATE;
    }
    
    private double normalizedDeviation(double value, double baseline, double stdDev) {
        // Minimum meaningful denominator to prevent extreme Z-scores.
        // Without this, tight bot-bursts (stdDev≈0) make Z → ∞.
        double floor = Math.max(1e-4, 0.05 * Math.abs(baseline));
        double effectiveStdDev = Math.max(stdDev, floor);
        return Math.abs(value - baseline) / effectiveStdDev;
    }
}
