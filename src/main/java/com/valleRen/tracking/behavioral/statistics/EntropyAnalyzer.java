package com.valleRen.tracking.behavioral.statistics;

/**
 * Entropy analyzer — computes sample entropy for click interval time series.
 *
 * <ul>
 *   <li>Low entropy → predictable → automation</li>
 *   <li>High entropy → irregular</li>
 *   <li>Sparse data (length &lt; 100) returns the sentinel value -1</li>
 * </ul>
 */
public class EntropyAnalyzer {

    /** Minimum number of data points required for entropy computation. */
    public static final int MIN_DATA_LENGTH = 100;

    private EntropyAnalyzer() { }

    /**
     * Compute sample entropy for a time series.
     *
     * <h3>Algorithm:</h3>
     * <ol>
     *   <li>Compare all template pairs of length m within tolerance r</li>
     *   <li>For each matching pair, also compare the next element (length m+1)</li>
     *   <li>Entropy = -ln(matches_m+1 / matches_m)</li>
     * </ol>
     *
     * <p>If length &lt; 100, returns sentinel value (-1).
     *
     * @param values  Array of double values (click intervals in ms, etc.)
     * @param length  Number of elements to analyze
     * @param m       Embedding dimension (typically 2)
     * @param r       Tolerance (typically 0.2 * std of the series)
     * @return Sample entropy value, or -1 if insufficient data
     */
    public static double sampleEntropy(double[] values, int length, int m, double r) {
        // Short input or invalid m / r return the -1 sentinel.
        if (length < MIN_DATA_LENGTH || m < 1 || r <= 0) {
            return -1.0;  // Sentinel: entropy not available for sparse data
        }

        int matchesM = 0;     // Number of matching template pairs of length m
        int matchesM1 = 0;    // Number of matching template pairs of length m+1

        // Both passes use length − m templates, so values[i + m] stays in bounds. j starts at i +
        // 1, which excludes self-matches. The cost is O(n²): 1000 values compare about 500k pairs.
        int maxTemplate = length - m;
        for (int i = 0; i < maxTemplate; i++) {
            for (int j = i + 1; j < maxTemplate; j++) {
                // Check if templates match within tolerance r
                boolean matchM = true;
                for (int k = 0; k < m; k++) {
                    if (Math.abs(values[i + k] - values[j + k]) > r) {
                        matchM = false;
                        break;
                    }
                }

                if (matchM) {
                    matchesM++;

                    // Also check m+1 template match
                    if (Math.abs(values[i + m] - values[j + m]) <= r) {
                        matchesM1++;
                    }
                }
            }
        }

        if (matchesM == 0) return -1.0;  // No matches — undefined entropy
        // Zero m+1 matches would make -ln(0) infinite, so a fixed 3.0 is returned instead.
        if (matchesM1 == 0) return 3.0;  // No m+1 matches — maximally irregular

        // Entropy = -ln(A/B) where A = m+1 matches, B = m matches
        double entropy = -Math.log((double) matchesM1 / matchesM);
        return entropy;
    }

    /**
     * Convenience overload for computing entropy with automatic parameters.
     * Uses m=2, r = 0.2 * std clamped to [2, 25].
     *
     * <p>Returns sentinel value (-1) if length &lt; 100.
     *
     * @param values  Array of double values
     * @param length  Number of elements
     * @return Sample entropy, or -1 (sentinel) if insufficient data
     */
    public static double sampleEntropy(double[] values, int length) {
        if (length < MIN_DATA_LENGTH) {
            return -1.0;
        }

        // Compute standard deviation for tolerance scaling
        double mean = 0;
        for (int i = 0; i < length; i++) {
            mean += values[i];
        }
        mean /= length;

        double variance = 0;
        for (int i = 0; i < length; i++) {
            double diff = values[i] - mean;
            variance += diff * diff;
        }
        variance /= length;
        double stddev = Math.sqrt(variance);

        // Here 0 means every value is identical, which is distinct from the -1 sentinel.
        if (stddev < 1e-12) return 0.0;  // All values identical — zero entropy

        // r = 0.2 * std, clamped to reasonable range
        double tolerance = 0.2 * stddev;
        // Examples: std 50 → r = 10, std 5 → 2 (floor), std 500 → 25 (ceiling), in the same units
        // as the input.
        tolerance = Math.max(2.0, Math.min(25.0, tolerance));

        return sampleEntropy(values, length, 2, tolerance);
    }

    /**
     * Compute sample entropy from a long array (click intervals as long values).
     */
    public static double sampleEntropy(long[] values, int length) {
        // Returning early avoids allocating the double copy for short input.
        if (length < MIN_DATA_LENGTH) {
            return -1.0;
        }

        // Convert to double
        double[] doubles = new double[length];
        for (int i = 0; i < length; i++) {
            doubles[i] = (double) values[i];
        }

        return sampleEntropy(doubles, length);
    }
}
