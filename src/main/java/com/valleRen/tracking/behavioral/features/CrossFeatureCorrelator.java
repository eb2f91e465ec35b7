package com.valleRen.tracking.behavioral.features;

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.valleRen.tracking.behavioral.collection.EventCollector;
import com.valleRen.tracking.behavioral.collection.KeyEventRecord;
import com.valleRen.tracking.behavioral.collection.MouseEventRecord;
import com.valleRen.tracking.behavioral.collection.RingBuffer;

import java.util.Set;

/**
 * Cross-feature correlation model.
 *
 * Features: cross-feature correlation — simultaneous modeling of multiple input
 * types (mouse + keyboard + timing) to detect logically impossible combinations
 * and inter-feature dependencies.
 *
 * Strategy:
 * 1. Detect impossible concurrent events (non-modifier key events at the same moment as clicks)
 * 2. Detect cursor teleportation between clicks without movement
 * 3. Verify expected correlations between movement patterns and click timing
 * 4. Cross-feature distance correlation using Székely's distance covariance
 */
public class CrossFeatureCorrelator {

    /** Cross-feature correlation output. */
    public static class CorrelationProfile {
        /** Movement distance vs click delay correlation. */
        public final double moveDistVsClickDelay;
        /** Movement speed vs click scatter correlation. */
        public final double moveSpeedVsEndpointScatter;
        /** Path efficiency vs move distance correlation. */
        public final double pathEffVsDistance;
        /** Distance correlation (Székely) between movement distance and click delay. */
        public final double dCorMoveDistClickDelay;
        /** Distance correlation between movement speed and endpoint scatter. */
        public final double dCorSpeedScatter;
        /** Whether any logically impossible combination was detected. */
        public final boolean hasImpossibleCombination;
        /** Description of impossibility. */
        public final String impossibilityDescription;
        /** Overall correlation naturalness = [0.0, 1.0]. */
        public final double correlationNaturalness;
        /** Number of paired samples used. */
        public final int pairedSamples;

        public CorrelationProfile(double moveDistVsClickDelay, double moveSpeedVsEndpointScatter,
                                   double pathEffVsDistance, double dCorMoveDistClickDelay,
                                   double dCorSpeedScatter, boolean hasImpossibleCombination,
                                   String impossibilityDescription, double correlationNaturalness,
                                   int pairedSamples) {
            this.moveDistVsClickDelay = moveDistVsClickDelay;
            this.moveSpeedVsEndpointScatter = moveSpeedVsEndpointScatter;
            this.pathEffVsDistance = pathEffVsDistance;
            this.dCorMoveDistClickDelay = dCorMoveDistClickDelay;
            this.dCorSpeedScatter = dCorSpeedScatter;
            this.hasImpossibleCombination = hasImpossibleCombination;
            this.impossibilityDescription = impossibilityDescription;
            this.correlationNaturalness = correlationNaturalness;
            this.pairedSamples = pairedSamples;
        }

        public static CorrelationProfile defaultProfile(int length) {
            return new CorrelationProfile(0, 0, 0, 0, 0, false, "", 0.5, length);
        }
    }

    // Internal scratch arrays
    private final double[] arrayA = new double[100];
    private final double[] arrayB = new double[100];

    /** Modifier and lock keys, ignored when looking for simultaneous key and click events. */
    private static final Set<Integer> MODIFIER_KEYS = Set.of(
            NativeKeyEvent.VC_SHIFT, NativeKeyEvent.VC_CONTROL, NativeKeyEvent.VC_ALT,
            NativeKeyEvent.VC_META, NativeKeyEvent.VC_CONTEXT_MENU, NativeKeyEvent.VC_CAPS_LOCK,
            NativeKeyEvent.VC_NUM_LOCK, NativeKeyEvent.VC_SCROLL_LOCK);

    /**
     * Analyze cross-feature correlations between mouse, keyboard, and timing.
     *
     * @param completedPaths   recent completed mouse paths
     * @param clickTimestamps  recent click records
     * @param intervals        recent inter-event intervals
     * @param keyEvents        recent keyboard events (for impossibility detection)
     * @return correlation profile
     */
    public CorrelationProfile analyze(
            RingBuffer<EventCollector.CompletedPath> completedPaths,
            RingBuffer<MouseEventRecord> clickTimestamps,
            RingBuffer<Long> intervals,
            RingBuffer<KeyEventRecord> keyEvents) {

        int pathCount = completedPaths.size();
        int intervalCount = intervals.size();
        int clickCount = clickTimestamps.size();

        // Clicks are not required to pass this check. With zero clicks, the scatter and
        // impossibility checks simply contribute nothing.
        if (pathCount < 5 || intervalCount < 5) {
            return CorrelationProfile.defaultProfile(Math.min(pathCount, intervalCount));
        }

        // Get paired samples
        int n = Math.min(Math.min(pathCount, intervalCount), 100);
        double[] moveDist = new double[n], cdelay = new double[n];
        double[] meanSpeeds = new double[n], efficiencies = new double[n];
        for (int i = 0; i < n; i++) {
            EventCollector.CompletedPath p = completedPaths.get(pathCount - n + i);
            moveDist[i] = p.straightLineDistance();
            meanSpeeds[i] = p.meanVelocity();
            efficiencies[i] = p.pathEfficiency();
        }
        for (int i = 0; i < n; i++) {
            cdelay[i] = intervals.get(intervalCount - n + i);
        }

        // Compute scatter for click endpoints
        double[] scatter = new double[n];
        int accN = 0;
        // Scatter needs n + 1 clicks; otherwise accN stays 0 and the speed-scatter terms are 0.
        // Example: n = 20 and 25 clicks gives sc = 4, so clicks 4 through 24 are used.
        if (clickCount >= n + 1) {
            int sc = clickCount - n - 1;
            for (int i = 0; i < n; i++) {
                MouseEventRecord curr = clickTimestamps.get(sc + i + 1);
                MouseEventRecord prev = clickTimestamps.get(sc + i);
                double dx = curr.x() - prev.x(), dy = curr.y() - prev.y();
                scatter[i] = Math.sqrt(dx * dx + dy * dy);
                accN++;
            }
        }

        // Compute cross-feature correlations
        double distVsDelay = pearson(moveDist, cdelay, n);
        // accN is always either 0 or n.
        double speedVsScatter = accN >= 5 ? pearson(meanSpeeds, scatter, accN) : 0;
        double effVsDist = pearson(efficiencies, moveDist, n);

        // Distance correlation (Székely)
        double dcormDist = n >= 10 ? distanceCorrelation(moveDist, cdelay, n) : 0;
        double dcormSpeed = accN >= 10 ? distanceCorrelation(meanSpeeds, scatter, accN) : 0;

        // Impossibility detection
        boolean impossible = false;
        String impErrDesc = "";

        // Check for impossible key/mouse combinations
        if (keyEvents.size() > 0 && clickCount > 0) {
            // Key events that coincide with mouse clicks
            int timeOverlap = 0;
            // This scans every buffered click against every buffered key, not just the n-sample
            // window. The break counts each click at most once.
            for (int i = 0; i < clickCount; i++) {
                long clickTs = clickTimestamps.get(i).timestampMs();
                for (int j = 0; j < keyEvents.size(); j++) {
                    KeyEventRecord k = keyEvents.get(j);
                    // Modifier and lock keys are skipped, so holding Shift or Ctrl while clicking
                    // does not count.
                    if (MODIFIER_KEYS.contains(k.keyCode())) continue;
                    long kts = k.timestampMs();
                    // This is an absolute difference, so the key may come before or after the
                    // click. The 5 ms bound is strict.
                    if (Math.abs(clickTs - kts) < 5) { // within 5ms
                        timeOverlap++;
                        break;
                    }
                }
            }
            // Two or fewer coinciding clicks are tolerated.
            if (timeOverlap >= 3) {
                impossible = true;
                impErrDesc = "Multiple simultaneous key+click events (" + timeOverlap + ")";
            }
        }

        // Check mouse-specific impossibilities
        if (clickCount >= 2) {
            int teleportCount = 0;
            for (int i = 1; i < clickCount; i++) {
                MouseEventRecord curr = clickTimestamps.get(i);
                MouseEventRecord prev = clickTimestamps.get(i - 1);
                double distBetween = Math.sqrt(
                        Math.pow(curr.x() - prev.x(), 2) +
                        Math.pow(curr.y() - prev.y(), 2));
                // If there are zero moves, click at >50px distance is impossible
                if (curr.movesSinceLastClick() == 0 && distBetween > 50
                        && curr.timeSinceLastClickMs() < 50) {
                    teleportCount++;
                }
            }
            if (teleportCount >= 3) {
                impossible = true;
                // When both checks fire, the two descriptions are joined with "; ".
                impErrDesc = (impErrDesc.isEmpty() ? "" : impErrDesc + "; ") +
                        "Cursor teleportation without movement (" + teleportCount + " times)";
            }
        }

        // Compute overall naturalness
        double fittsScore = clampScore(Math.abs(distVsDelay), 0.2, 0.8);
        double speedAccScore = clampScore(Math.abs(speedVsScatter), 0.1, 0.6);
        double dCorScore = clampScore(dcormDist, 0.1, 0.5);
        // This uses the same movement filter as ClickIntentionModel: the path has points and
        // covers more than 15 px.
        int movingCount = 0;
        for (int i = 0; i < n; i++) {
            EventCollector.CompletedPath p = completedPaths.get(pathCount - n + i);
            if (p.pointCount() > 0 && p.straightLineDistance() > 15) movingCount++;
        }
        // The weights sum to 1.0, so the result lies in [0, 1].
        double naturalness = fittsScore * 0.4 + speedAccScore * 0.35 + dCorScore * 0.25;
        // This overrides the weighted sum: any impossibility, or fewer than five moving paths,
        // forces 0.
        if (impossible || movingCount < 5) naturalness = 0.0;

        // pairedSamples is n, not accN.
        return new CorrelationProfile(
                distVsDelay, speedVsScatter, effVsDist,
                dcormDist, dcormSpeed,
                impossible, impErrDesc, naturalness, n);
    }

    /** Pearson product-moment correlation. */
    static double pearson(double[] x, double[] y, int n) {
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
     * Distance correlation (Székely).
     * R² = dCov(X,Y)² / sqrt(dVar(X)² × dVar(Y)²)
     * Returns the sample distance correlation coefficient R ∈ [0, 1].
     */
    static double distanceCorrelation(double[] x, double[] y, int n) {
        // Callers only pass n >= 10, so this guard only affects other callers.
        if (n < 5) return 0;
        double[][] A = doublyCenter(pairwiseDistances(x, n), n);
        double[][] B = doublyCenter(pairwiseDistances(y, n), n);
        double dCovXY = 0, dVarX = 0, dVarY = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                dCovXY += A[i][j] * B[i][j];
                dVarX += A[i][j] * A[i][j];
                dVarY += B[i][j] * B[i][j];
            }
        }
        // The sums are divided by n² only after accumulation. n * n is an int and is at most
        // 10,000 here.
        dCovXY /= n * n;
        dVarX /= n * n;
        dVarY /= n * n;
        double denom = Math.sqrt(dVarX * dVarY);
        // dCovXY, dVarX and dVarY hold squared quantities, so the outer square root gives R in [0,
        // 1]. max(0, ...) absorbs tiny negative rounding. A constant input series makes denom zero
        // and returns 0.
        return denom < 1e-12 ? 0 : Math.sqrt(Math.max(0, dCovXY) / denom);
    }

    /** Compute pairwise absolute-difference distance matrix. */
    private static double[][] pairwiseDistances(double[] v, int n) {
        // The diagonal stays 0 from array initialisation, and the matrix is symmetric, so only the
        // upper triangle is computed.
        double[][] d = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                double dist = Math.abs(v[i] - v[j]);
                d[i][j] = d[j][i] = dist;
            }
        }
        return d;
    }

    /** Double-centre a distance matrix. */
    private static double[][] doublyCenter(double[][] d, int n) {
        double[] rowMean = new double[n];
        double[] colMean = new double[n];
        double grandMean = 0;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                rowMean[i] += d[i][j];
                colMean[j] += d[i][j];
                grandMean += d[i][j];
            }
        }
        for (int i = 0; i < n; i++) {
            rowMean[i] /= n;
            colMean[i] /= n;
        }
        grandMean /= n * n;
        double[][] c = new double[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // After centring, every row and every column of c sums to zero.
                c[i][j] = d[i][j] - rowMean[i] - colMean[j] + grandMean;
            }
        }
        return c;
    }

    private double clampScore(double value, double minExpected, double maxExpected) {
        if (value <= minExpected) return 0;
        if (value >= maxExpected) return 1.0;
        return (value - minExpected) / (maxExpected - minExpected);
    }
}
