package com.valleRen.tracking.behavioral.scoring;

import com.valleRen.tracking.behavioral.features.CrossFeatureCorrelator;
import com.valleRen.tracking.behavioral.features.KeyboardFeatures;
import com.valleRen.tracking.behavioral.features.MovementBiomechanics;
import com.valleRen.tracking.behavioral.features.TimingFeatures;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Evidence engine — generates human-readable reasons and debug reports.
 *
 * <h3>Features:</h3>
 * <ul>
 *   <li>{@link #generateSuspicionReason} — user-facing reason string</li>
 *   <li>{@link #generateDebugReport} — detailed diagnostic report</li>
 *   <li>{@link #generateFeatureMap} — 20 entry map for report storage</li>
 * </ul>
 */
public class EvidenceEngine {

    /**
     * Generate a human-readable suspicion reason for the dashboard/reports.
     *
     * @param state   The current detection state
     * @param result  The scoring result from BayesianScorer
     * @return A concise reason string
     */
    public static String generateSuspicionReason(DetectionState.State state,
                                                  BayesianScorer.ScoringResult result) {
        // BASELINE and NORMAL return fixed text without reading result.
        if (state == DetectionState.State.BASELINE) {
            return "Collecting data";
        }
        if (state == DetectionState.State.NORMAL) {
            return "Normal";
        }

        // Build reason from supporting automation evidence
        StringBuilder sb = new StringBuilder();
        // stateToLabel gives "Review Needed" for ELEVATED, which differs from
        // DetectionState.getLabel().
        sb.append(stateToLabel(state)).append(" - ");

        int count = 0;
        // Only the first two automation-supporting entries are named, so the order of
        // evidenceChain decides which ones appear.
        for (BayesianScorer.Evidence e : result.evidenceChain) {
            if (e.direction != BayesianScorer.Evidence.EvidenceDirection.SUPPORTS_AUTOMATION) continue;
            if (count > 0) sb.append(", ");
            sb.append(e.featureName);
            count++;
            if (count >= 2) break;  // Keep it concise
        }

        if (count == 0) {
            // Example output: "High Suspicion - Multiple weak signals" when no entry supports
            // automation.
            sb.append("Multiple weak signals");
        }

        return sb.toString();
    }

    /**
     * Generate a detailed debug report including all features and evidence.
     *
     * @param state   The current detection state
     * @param result  The scoring result
     * @return Multi-line debug report string
     */
    public static String generateDebugReport(DetectionState.State state,
                                              BayesianScorer.ScoringResult result) {
        StringBuilder sb = new StringBuilder();
        // The header ends with %n, the platform line separator. All evidence follows on a single
        // second line, joined by " | ".
        sb.append(String.format("[Behavioral] State=%s | P(Auto)=%.1f%% | Conf=%.0f%% | Events=%d | Log-odds=%.2f%n",
                stateToLabel(state), result.automationProbability, result.humanConfidence,
                result.totalEvents, result.rawLogOdds));
        sb.append("Evidence: ");

        int count = 0;
        for (BayesianScorer.Evidence e : result.evidenceChain) {
            // Entries with |LLR| < 0.05 are dropped whatever their direction.
            if (Math.abs(e.effectiveLLR) < 0.05) continue;  // Skip near-zero
            if (count > 0) sb.append(" | ");
            // Only positive values need an explicit "+", because %.2f already prints the "-" for
            // negatives.
            String sign = e.effectiveLLR > 0 ? "+" : "";
            String dir = e.direction == BayesianScorer.Evidence.EvidenceDirection.SUPPORTS_AUTOMATION
                    ? "⚠" : (e.direction == BayesianScorer.Evidence.EvidenceDirection.SUPPORTS_HUMAN
                    ? "✓" : "○");
            sb.append(String.format("%s%s%.2f %s(%s)", dir, sign, e.effectiveLLR, e.featureName, e.description));
            count++;
        }

        if (count == 0) {
            sb.append("(none)");
        }

        return sb.toString();
    }

    /**
     * Generate a 20 entry feature map for report storage in the database.
     *
     * @param scoringResult   The scoring result
     * @param timingProfile   Timing features from TimingFeatures
     * @param movementProfile Movement features from MovementBiomechanics
     * @param keyboardProfile Keyboard features from KeyboardFeatures
     * @param correlationProfile Correlation features from CrossFeatureCorrelator
     * @return LinkedHashMap with feature names → values (ordered for consistency)
     */
    public static Map<String, Object> generateFeatureMap(
            BayesianScorer.ScoringResult scoringResult,
            TimingFeatures.TimingProfile timingProfile,
            MovementBiomechanics.MovementProfile movementProfile,
            KeyboardFeatures.TypingProfile keyboardProfile,
            CrossFeatureCorrelator.CorrelationProfile correlationProfile) {

        // Insertion order fixes the stored key order: 5 + 5 + 1 + 1 + 3 + 5 = 20 entries.
        Map<String, Object> features = new LinkedHashMap<>();

        // Feature 1: Inter-action timing (5 entries)
        features.put("meanInterval", timingProfile.meanInterval);
        features.put("stdInterval", timingProfile.stdDevInterval);
        // Negative sample entropy means "not available"; stored as 0
        features.put("intervalEntropy", timingProfile.sampleEntropy >= 0 ? timingProfile.sampleEntropy : 0.0);
        features.put("lag1Autocorrelation", timingProfile.acfLag1);
        features.put("lag2Autocorrelation", timingProfile.acfLag2);

        // Feature 2: Movement biomechanics (5 entries)
        features.put("pathEfficiency", movementProfile.meanPathEfficiency);
        features.put("turningAngleVariance", movementProfile.accelZeroCrossingsVariance);
        features.put("velocityVariance", movementProfile.velocityVariance);
        features.put("stepDistanceVariance", movementProfile.pathEfficiencyVariance);
        features.put("microMovementVariance", movementProfile.initiationAngularErrorVariance);

        // Feature 3: Keyboard continuous bonus (1 entry)
        double keyboardBonus = keyboardProfile.isGenuineTyping ? Math.min(1.0, keyboardProfile.uniqueKeyCodes * 0.1) : 0.0;
        // Each unique key code adds 0.1, capped at 1.0: 7 codes → 0.7, 12 codes → 1.0. Non-genuine
        // typing gives 0.
        features.put("keyboardBonus", keyboardBonus);

        // Feature 4: Transition risk / correlation (1 entry)
        features.put("transitionRisk", correlationProfile.hasImpossibleCombination ? 1.0 : 0.0);

        // Scoring output (3 entries)
        features.put("automationProbability", scoringResult.automationProbability);
        features.put("humanConfidence", scoringResult.humanConfidence);
        features.put("confidenceScore", scoringResult.humanConfidence);

        // Additional diagnostic features
        features.put("sampleEntropy", timingProfile.sampleEntropy);
        // sampleEntropy is stored raw here, so the -1 sentinel can appear, unlike intervalEntropy
        // above.
        features.put("coefficientOfVariation", timingProfile.coefficientOfVariation);
        features.put("runsTestZScore", timingProfile.runsTestZScore);
        features.put("meanAccelZeroCrossings", movementProfile.meanAccelZeroCrossings);
        features.put("correlationNaturalness", correlationProfile.correlationNaturalness);

        return features;
    }

    private static String stateToLabel(DetectionState.State state) {
        // A null state gives "Unknown". The default branch cannot be reached with the current
        // enum.
        if (state == null) return "Unknown";
        switch (state) {
            case BASELINE: return "Collecting Data";
            case NORMAL:   return "Normal";
            case ELEVATED: return "Review Needed";
            case HIGH:     return "High Suspicion";
            case CRITICAL: return "Automation Detected. An email notification has been sent.";
            default:       return "Unknown";
        }
    }
}
