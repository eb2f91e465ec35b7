package com.valleRen.tracking.behavioral.features;

import com.valleRen.tracking.behavioral.collection.EventCollector;
import com.valleRen.tracking.behavioral.collection.RingBuffer;
import com.valleRen.tracking.behavioral.statistics.IncrementalStats;

/**
 * Extracts movement biomechanics features from completed mouse paths.
 */
public class MovementBiomechanics {

    public static class MovementProfile {
        public final double meanPathEfficiency;
        public final double pathEfficiencyVariance;
        public final int straightPathCount;
        public final int teleportPathCount;
        public final double meanAccelZeroCrossings;
        public final double accelZeroCrossingsVariance;
        public final double meanVelocity;
        public final double velocityVariance;
        public final double meanSpeedAtClick;
        public final double speedAtClickVariance;
        public final double meanApproachDeceleration;
        public final double meanDirectionReversals;
        public final double meanInitiationAngularError;
        public final double initiationAngularErrorVariance;
        public final double meanNormalizedJerk;
        public final int pathCount;
        public final int stationaryPathCount;
        public final int totalPathCount;

        public MovementProfile(double meanPathEfficiency, double pathEfficiencyVariance,
                              int straightPathCount, int teleportPathCount,
                              double meanAccelZeroCrossings, double accelZeroCrossingsVariance,
                              double meanVelocity, double velocityVariance,
                              double meanSpeedAtClick, double speedAtClickVariance,
                              double meanApproachDeceleration,
                              double meanDirectionReversals,
                              double meanInitiationAngularError, double initiationAngularErrorVariance,
                              double meanNormalizedJerk,
                              int pathCount) {
            this(meanPathEfficiency, pathEfficiencyVariance, straightPathCount, teleportPathCount,
                 meanAccelZeroCrossings, accelZeroCrossingsVariance,
                 meanVelocity, velocityVariance,
                 meanSpeedAtClick, speedAtClickVariance,
                 meanApproachDeceleration, meanDirectionReversals,
                 meanInitiationAngularError, initiationAngularErrorVariance,
                 meanNormalizedJerk,
                 pathCount, 0, pathCount);
        }

        public MovementProfile(double meanPathEfficiency, double pathEfficiencyVariance,
                              int straightPathCount, int teleportPathCount,
                              double meanAccelZeroCrossings, double accelZeroCrossingsVariance,
                              double meanVelocity, double velocityVariance,
                              double meanSpeedAtClick, double speedAtClickVariance,
                              double meanApproachDeceleration,
                              double meanDirectionReversals,
                              double meanInitiationAngularError, double initiationAngularErrorVariance,
                              double meanNormalizedJerk,
                              int pathCount, int stationaryPathCount, int totalPathCount) {
            this.meanPathEfficiency = meanPathEfficiency;
            this.pathEfficiencyVariance = pathEfficiencyVariance;
            this.straightPathCount = straightPathCount;
            this.teleportPathCount = teleportPathCount;
            this.meanAccelZeroCrossings = meanAccelZeroCrossings;
            this.accelZeroCrossingsVariance = accelZeroCrossingsVariance;
            this.meanVelocity = meanVelocity;
            this.velocityVariance = velocityVariance;
            this.meanSpeedAtClick = meanSpeedAtClick;
            this.speedAtClickVariance = speedAtClickVariance;
            this.meanApproachDeceleration = meanApproachDeceleration;
            this.meanDirectionReversals = meanDirectionReversals;
            this.meanInitiationAngularError = meanInitiationAngularError;
            this.initiationAngularErrorVariance = initiationAngularErrorVariance;
            this.meanNormalizedJerk = meanNormalizedJerk;
            this.pathCount = pathCount;
            this.stationaryPathCount = stationaryPathCount;
            this.totalPathCount = totalPathCount;
        }

        public double getStationaryRatio() {
            return totalPathCount > 0 ? (double) stationaryPathCount / totalPathCount : 0.0;
        }

        public static MovementProfile defaultProfile(int count) {
            return new MovementProfile(1.0, 0.0, 0, 0, 0.0, 0.0, 0.0, 0.0,
                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, count, 0, count);
        }
    }

    public MovementProfile analyze(RingBuffer<EventCollector.CompletedPath> paths) {
        int n = paths.size();
        if (n == 0) return defaultProfile();

        IncrementalStats effStats = new IncrementalStats();
        IncrementalStats accelZCStats = new IncrementalStats();
        IncrementalStats velStats = new IncrementalStats();
        IncrementalStats speedAtClickStats = new IncrementalStats();
        IncrementalStats initAngleStats = new IncrementalStats();

        double sumDeceleration = 0;
        double sumReversals = 0;
        double sumNormJerk = 0;

        int straightCount = 0;
        int teleportCount = 0;
        int jerkCount = 0;
        int validPathsCount = 0;
        int stationaryCount = 0;

        for (int i = 0; i < n; i++) {
            EventCollector.CompletedPath p = paths.get(i);

            if (p.pointCount() == 0 && p.straightLineDistance() <= 15) {
                stationaryCount++;
                continue;
            }

            validPathsCount++;

            effStats.update(p.pathEfficiency());
            accelZCStats.update(p.accelerationZeroCrossings());
            velStats.update(p.meanVelocity());
            speedAtClickStats.update(p.speedAtClick());
            initAngleStats.update(p.initiationAngularError());

            sumDeceleration += p.approachDeceleration();
            sumReversals += p.directionReversals();

            if (p.pathEfficiency() > 0.98) straightCount++;

            if (p.pointCount() == 0 && p.straightLineDistance() > 50) {
                teleportCount++;
            }

            if (p.meanVelocity() > 0.001 && p.totalDistance() > 1.0) {
                double normJerk = p.velocityVariance() / (p.meanVelocity() * p.meanVelocity());
                sumNormJerk += normJerk;
                jerkCount++;
            }
        }

        return new MovementProfile(
            effStats.mean(), effStats.variance(),
            straightCount, teleportCount,
            accelZCStats.mean(), accelZCStats.variance(),
            velStats.mean(), velStats.variance(),
            speedAtClickStats.mean(), speedAtClickStats.variance(),
            validPathsCount > 0 ? sumDeceleration / validPathsCount : 0.0,
            validPathsCount > 0 ? sumReversals / validPathsCount : 0.0,
            initAngleStats.mean(), initAngleStats.variance(),
            jerkCount > 0 ? sumNormJerk / jerkCount : 0.0,
            validPathsCount,
            stationaryCount, n
        );
    }

    private MovementProfile defaultProfile() {
        return MovementProfile.defaultProfile(0);
    }
}
