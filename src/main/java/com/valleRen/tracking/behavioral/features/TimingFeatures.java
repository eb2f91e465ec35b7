package com.valleRen.tracking.behavioral.features;

import com.valleRen.tracking.behavioral.collection.RingBuffer;
import com.valleRen.tracking.behavioral.statistics.AutocorrelationAnalyzer;
import com.valleRen.tracking.behavioral.statistics.EntropyAnalyzer;
import com.valleRen.tracking.behavioral.statistics.IncrementalStats;

import java.util.Arrays;

/**
 * Extracts timing statistics and temporal patterns from input events.
 */
public class TimingFeatures {

    public static class TimingProfile {
        public final double meanInterval;
        public final double stdDevInterval;
        public final double coefficientOfVariation;
        public final double skewness;
        public final double kurtosis;
        public final double range;
        public final double sampleEntropy;
        public final double acfLag1;
        public final double acfLag2;
        public final double acfLag3;
        public final double sequentialCorrelation;
        public final double runsTestZScore;
        public final boolean hasChangePoint;
        public final double changePointMagnitude;
        public final int changePointLocation;
        public final double meanDrift;
        public final double varianceDrift;
        public final int burstCount;
        public final double meanBurstSize;
        public final int intervalCount;

        public TimingProfile(double meanInterval, double stdDevInterval, double coefficientOfVariation,
                            double skewness, double kurtosis, double range,
                            double sampleEntropy,
                            double acfLag1, double acfLag2, double acfLag3,
                            double sequentialCorrelation, double runsTestZScore,
                            boolean hasChangePoint, double changePointMagnitude, int changePointLocation,
                            double meanDrift, double varianceDrift,
                            int burstCount, double meanBurstSize,
                            int intervalCount) {
            this.meanInterval = meanInterval;
            this.stdDevInterval = stdDevInterval;
            this.coefficientOfVariation = coefficientOfVariation;
            this.skewness = skewness;
            this.kurtosis = kurtosis;
            this.range = range;
            this.sampleEntropy = sampleEntropy;
            this.acfLag1 = acfLag1;
            this.acfLag2 = acfLag2;
            this.acfLag3 = acfLag3;
            this.sequentialCorrelation = sequentialCorrelation;
            this.runsTestZScore = runsTestZScore;
            this.hasChangePoint = hasChangePoint;
            this.changePointMagnitude = changePointMagnitude;
            this.changePointLocation = changePointLocation;
            this.meanDrift = meanDrift;
            this.varianceDrift = varianceDrift;
            this.burstCount = burstCount;
            this.meanBurstSize = meanBurstSize;
            this.intervalCount = intervalCount;
        }

        public static TimingProfile defaultProfile(int count) {
            return new TimingProfile(0, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0,
                    false, 0, 0, 0, 0, 0, 0, count);
        }
    }

    private final double[] workArray = new double[500];
    private final double[] acfOutput = new double[5];

    /**
     * Extract timing features from the interval buffer.
     */
    public TimingProfile extract(RingBuffer<Long> intervals) {
        int count = intervals.size();
        if (count < 5) {
            return TimingProfile.defaultProfile(count);
        }

        Arrays.fill(acfOutput, 0);

        int n = Math.min(count, workArray.length);
        for (int i = 0; i < n; i++) {
            workArray[i] = intervals.get(count - n + i);
        }

        IncrementalStats stats = IncrementalStats.fromArray(workArray, n);

        double sampEn = EntropyAnalyzer.sampleEntropy(workArray, n);

        AutocorrelationAnalyzer.acfMultiple(workArray, n, 3, acfOutput);

        double seqCorr = AutocorrelationAnalyzer.sequentialCorrelation(workArray, n);

        double runsZ = AutocorrelationAnalyzer.runsTestZScore(workArray, n);

        boolean hasCP = false;
        double cpMagnitude = 0;
        int cpLocation = 0;
        if (n >= 30) {
            AutocorrelationAnalyzer.ChangePointResult cp = AutocorrelationAnalyzer.detectChangePoint(workArray, n);
            if (cp != null) {
                hasCP = cp.isSignificant();
                cpMagnitude = cp.shiftMagnitude();
                cpLocation = cp.location();
            }
        }

        double meanDrift = 0;
        double varianceDrift = 0;
        if (n >= 20) {
            int half = n / 2;
            IncrementalStats first = new IncrementalStats();
            IncrementalStats second = new IncrementalStats();
            for (int i = 0; i < half; i++) first.update(workArray[i]);
            for (int i = half; i < n; i++) second.update(workArray[i]);
            meanDrift = second.mean() - first.mean();
            varianceDrift = second.variance() - first.variance();
        }

        int burstCount = 0;
        int burstSizeSum = 0;
        int currentBurstSize = 0;
        double burstThreshold = 200;

        for (int i = 0; i < n; i++) {
            if (workArray[i] < burstThreshold) {
                currentBurstSize++;
            } else {
                if (currentBurstSize >= 3) {
                    burstCount++;
                    burstSizeSum += currentBurstSize;
                }
                currentBurstSize = 0;
            }
        }
        if (currentBurstSize >= 3) {
            burstCount++;
            burstSizeSum += currentBurstSize;
        }

        double meanBurstSize = burstCount > 0 ? (double) burstSizeSum / burstCount : 0;

        return new TimingProfile(
                stats.mean(), stats.stdDev(), stats.coefficientOfVariation(),
                stats.skewness(), stats.kurtosis(), stats.range(),
                sampEn,
                acfOutput[0], acfOutput[1], acfOutput[2],
                seqCorr, runsZ,
                hasCP, cpMagnitude, cpLocation,
                meanDrift, varianceDrift,
                burstCount, meanBurstSize,
                n
        );
    }
}
