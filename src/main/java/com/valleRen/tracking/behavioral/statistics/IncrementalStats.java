package com.valleRen.tracking.behavioral.statistics;

/**
 * Incremental statistics accumulator using Welford's online algorithm.
 * <p>
 * Computes mean, variance, skewness, and kurtosis incrementally in O(1) space.
 * No stored arrays of intervals, coordinates, or offsets.
 *
 * <p>All variance computations use Welford's M2/M3/M4 form, not sum-of-squares,
 * which avoids catastrophic cancellation when variance is small and mean is large.
 */
public class IncrementalStats {

    // Welford's algorithm state variables
    private long n;           // Number of values seen
    private double mean;      // Running mean
    private double m2;        // Running sum of squared deviations (M2)
    private double m3;        // Running sum of cubed deviations (M3)
    private double m4;        // Running sum of fourth-power deviations (M4)
    private double min;       // Minimum value seen
    private double max;       // Maximum value seen
    private double sum;       // Running total sum

    /** Create a new stats accumulator in reset state. */
    public IncrementalStats() {
        reset();
    }

    /** Reset all statistics to initial state. */
    public void reset() {
        n = 0;
        mean = 0.0;
        m2 = 0.0;
        m3 = 0.0;
        m4 = 0.0;
        // These extremes make the first update() replace both min and max. The getters report 0
        // while n is 0.
        min = Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        sum = 0.0;
    }

    /**
     * Incorporate a new value using Welford's online algorithm.
     * Updates mean, M2 (variance), M3 (skewness), and M4 (kurtosis) simultaneously.
     */
    public void update(double x) {
        // n1 is the count before this value, so term1 = delta² · (n − 1) / n, the increment of M2.
        long n1 = n;
        n++;

        double delta = x - mean;
        double deltaN = delta / n;
        double deltaN2 = deltaN * deltaN;
        double term1 = delta * deltaN * n1;

        mean += deltaN;
        // Order matters: M4 needs the old M2 and M3, and M3 needs the old M2, so update m4, then
        // m3, then m2.
        m4 += term1 * deltaN2 * (n * n - 3.0 * n + 3.0) + 6.0 * deltaN2 * m2 - 4.0 * deltaN * m3;
        m3 += term1 * deltaN * (n - 2.0) - 3.0 * deltaN * m2;
        // Example: adding 2, 4, 6 gives mean 4 and m2 8, so variance() is 8/3 and sampleVariance()
        // is 4.
        m2 += term1;

        sum += x;
        if (x < min) min = x;
        if (x > max) max = x;
    }

    /** Add the first {@code count} values of an array, in order. */
    public void updateAll(double[] values, int count) {
        for (int i = 0; i < count; i++) {
            update(values[i]);
        }
    }

    /** Convenience overload for long arrays. */
    public void updateAll(long[] values, int count) {
        for (int i = 0; i < count; i++) {
            // Each long widens to double, so values beyond 2^53 lose precision.
            update(values[i]);
        }
    }

    // ── Getters ────────────────────────────────────────────────────────────

    public long count() { return n; }

    public double mean() { return n > 0 ? mean : 0.0; }

    public double sum() { return sum; }

    public double min() { return n > 0 ? min : 0.0; }

    public double max() { return n > 0 ? max : 0.0; }

    public double range() { return n > 0 ? max - min : 0.0; }

    /**
     * Population variance = M2 / n.
     */
    public double variance() {
        return n > 1 ? m2 / n : 0.0;
    }

    /** Sample variance (unbiased) = M2 / (n-1). */
    public double sampleVariance() {
        return n > 1 ? m2 / (n - 1) : 0.0;
    }

    /** Population standard deviation. */
    public double stdDev() { return Math.sqrt(variance()); }

    /** Sample standard deviation. */
    public double sampleStdDev() { return Math.sqrt(sampleVariance()); }

    /** Coefficient of variation = stdDev / |mean|. Returns 0 if insufficient data or mean ≈ 0. */
    public double coefficientOfVariation() {
        // A mean near zero returns 0 instead of dividing by almost nothing.
        if (n < 2 || Math.abs(mean) < 1e-12) return 0.0;
        return stdDev() / Math.abs(mean);
    }

    /**
     * Skewness = n*m3 / ((n-1)*(n-2)*s³), where s is the sample standard deviation.
     * Returns 0 if n < 3 or variance ≈ 0.
     */
    public double skewness() {
        if (n < 3) return 0.0;
        double s = sampleStdDev();
        if (s < 1e-12) return 0.0;
        return n * m3 / ((n - 1.0) * (n - 2.0) * s * s * s);
    }

    /**
     * Excess kurtosis = (n(n+1)*m4) / ((n-1)(n-2)(n-3)*v²) - 3(n-1)²/((n-2)(n-3)),
     * where v is the sample variance.
     * Returns 0 if n < 4 or variance ≈ 0.
     */
    public double kurtosis() {
        if (n < 4) return 0.0;
        double v = sampleVariance();
        if (v < 1e-12) return 0.0;
        double k = (n * (n + 1.0) * m4) / ((n - 1.0) * (n - 2.0) * (n - 3.0) * v * v);
        // Subtracting this term makes normally distributed data come out near 0.
        return k - 3.0 * (n - 1.0) * (n - 1.0) / ((n - 2.0) * (n - 3.0));
    }

    /** Convenience: build statistics from a primitive double array. */
    public static IncrementalStats fromArray(double[] values, int count) {
        IncrementalStats stats = new IncrementalStats();
        stats.updateAll(values, count);
        return stats;
    }

    /** Convenience: build statistics from a primitive long array. */
    public static IncrementalStats fromLongArray(long[] values, int count) {
        IncrementalStats stats = new IncrementalStats();
        stats.updateAll(values, count);
        return stats;
    }
}
