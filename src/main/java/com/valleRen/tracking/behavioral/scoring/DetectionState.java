package com.valleRen.tracking.behavioral.scoring;

/**
 * Detection state machine.
 *
 * <h3>State machine: {BASELINE → NORMAL → ELEVATED → HIGH → CRITICAL}</h3>
 *
 * <p>Each state has specific entry/exit criteria based on the automation probability
 * crossing thresholds, confidence requirements, and sustained duration.
 *
 * <h3>Escalation thresholds (AND logic, no OR):</h3>
 * <ul>
 *   <li>Normal → Elevated: probability ≥ 45% AND confidence ≥ 60%</li>
 *   <li>Elevated → High: probability ≥ 70% AND confidence ≥ 75% AND sustained ≥ 120s</li>
 *   <li>High → Critical: probability ≥ 85% AND confidence ≥ 85% AND sustained ≥ 300s</li>
 * </ul>
 *
 * <h3>De-escalation thresholds:</h3>
 * <ul>
 *   <li>Elevated → Normal: probability < 30%</li>
 *   <li>High → Elevated: probability < 50%</li>
 *   <li>Critical → High: probability < 70%</li>
 * </ul>
 *
 * <h3>Cooldown:</h3>
 * <ul>
 *   <li>Probability must stay below the exit threshold for 30s before de-escalating</li>
 * </ul>
 *
 * <h3>Baseline → Normal escalation:</h3>
 * <ul>
 *   <li>75 action events reached OR 15 minutes elapsed (with ≥ 6 events and probability ≥ 45%)</li>
 * </ul>
 *
 * <p>The state also tracks cumulative suspicious time for escalation decisions
 * separate from per-state sustained duration.
 */
public class DetectionState {

    // ── State enum ───────────────────────────────────────────────────────
    public enum State {
        /**
         * Declaration order matters: update() compares ordinals, so ELEVATED and every state
         * declared after it count as suspicious time.
         */
        BASELINE,   // < 75 events, collecting data
        NORMAL,     // Reviewed, no automation detected
        ELEVATED,   // Soft threshold crossed
        HIGH,       // Strong threshold crossed
        CRITICAL    // Automation detected
    }

    // ── Thresholds ───────────────────────────────────────────────────────
    private static final double ELEVATED_ENTER_PROB = 45.0;   // %
    private static final double ELEVATED_ENTER_CONF = 60.0;   // %

    private static final double HIGH_ENTER_PROB = 70.0;   // %
    private static final double HIGH_ENTER_CONF = 75.0;   // %
    private static final long   HIGH_SUSTAINED_MS   = 120_000L;  // 120 seconds

    private static final double CRITICAL_ENTER_PROB = 85.0;   // %
    private static final double CRITICAL_ENTER_CONF = 85.0;   // %
    private static final long   CRITICAL_SUSTAINED_MS = 300_000L; // 5 minutes

    private static final double ELEVATED_EXIT_PROB  = 30.0;   // %
    private static final double HIGH_EXIT_PROB      = 50.0;   // %
    private static final double CRITICAL_EXIT_PROB  = 70.0;   // %

    private static final long DE_ESCALATION_COOLDOWN_MS = 30_000L;  // 30 seconds

    private static final int BASELINE_MIN_EVENTS = 75;
    private static final long BASELINE_MIN_TIME_MS = 15 * 60 * 1000L;  // 15 minutes

    // ── State variables ──────────────────────────────────────────────────
    private State currentState = State.BASELINE;
    private long stateEnteredAtMs = 0;         // when we entered current state
    private long lastEscalationCheckMs = 0;    // last time escalation was evaluated
    private long lowProbSustainedSinceMs = 0;  // when prob first dropped below exit threshold

    // Cumulative suspicious time (ms spent in ELEVATED/HIGH/CRITICAL)
    private long cumulativeSuspiciousTimeMs = 0;
    private long lastSuspiciousTimestamp = 0;

    /**
     * Update the detection state based on current scoring result.
     *
     * @param automationProb  P(automation) from the Bayesian scorer (0-100)
     * @param confidence      Evidence confidence (0-100)
     * @param totalEvents     Total number of action events received
     * @param currentTimeMs   Current timestamp in milliseconds
     * @return The new detection state
     */
    public State update(double automationProb, double confidence,
                        int totalEvents, long currentTimeMs) {
        State previousState = currentState;

        switch (currentState) {
            case BASELINE:
                // Initialize timestamp on first entry to BASELINE
                if (stateEnteredAtMs == 0) {
                    // Zero means "not started", so the BASELINE clock starts at the first update
                    // call, not at construction or reset().
                    stateEnteredAtMs = currentTimeMs;
                }
                // Escalate from BASELINE once enough data has been collected:
                // either 75 events, or 15 minutes elapsed with at least 6 events
                // and a probability already at the ELEVATED entry level.
                boolean timeElapsedBaseline = (currentTimeMs - stateEnteredAtMs) >= BASELINE_MIN_TIME_MS
                        && totalEvents >= 6
                        && automationProb >= ELEVATED_ENTER_PROB;

                if (totalEvents >= BASELINE_MIN_EVENTS || timeElapsedBaseline) {
                    // The recursive call re-checks the same sample as NORMAL, so one call can go
                    // BASELINE → NORMAL → ELEVATED. NORMAL never recurses, so the depth is at most
                    // one. Returning the recursive result means this call's own cumulative-time
                    // step is skipped, so that step runs once.
                    transitionTo(State.NORMAL, currentTimeMs);
                    // Re-evaluate escalation for the new state
                    return update(automationProb, confidence, totalEvents, currentTimeMs);
                }
                break;

            case NORMAL:
                // Can escalate to ELEVATED
                if (automationProb >= ELEVATED_ENTER_PROB && confidence >= ELEVATED_ENTER_CONF) {
                    transitionTo(State.ELEVATED, currentTimeMs);
                }
                break;

            case ELEVATED:
                // Can escalate to HIGH or de-escalate to NORMAL
                if (automationProb < ELEVATED_EXIT_PROB) {
                    // Below de-escalation threshold — check cooldown
                    if (lowProbSustainedSinceMs == 0) {
                        // The first low sample only starts the cooldown. The transition happens on
                        // a later call at least 30 s after it. Example: below 30% at t=10 s and
                        // still below at t=40 s moves to NORMAL.
                        lowProbSustainedSinceMs = currentTimeMs;
                    } else if ((currentTimeMs - lowProbSustainedSinceMs) >= DE_ESCALATION_COOLDOWN_MS) {
                        transitionTo(State.NORMAL, currentTimeMs);
                    }
                } else {
                    // Any sample at or above the exit threshold restarts the 30 s wait. Between
                    // 30% and 45% the state does not change.
                    lowProbSustainedSinceMs = 0;  // reset cooldown timer

                    // Check escalation criteria — ALL three must be met
                    if (automationProb >= HIGH_ENTER_PROB
                            && confidence >= HIGH_ENTER_CONF
                            && sustainedMs(currentTimeMs) >= HIGH_SUSTAINED_MS) {
                        // sustainedMs counts from entry into ELEVATED, so HIGH needs at least 120
                        // s in ELEVATED. A de-escalation back into ELEVATED restarts that count.
                        transitionTo(State.HIGH, currentTimeMs);
                    }
                }
                break;

            case HIGH:
                // Can escalate to CRITICAL or de-escalate to ELEVATED
                if (automationProb < HIGH_EXIT_PROB) {
                    if (lowProbSustainedSinceMs == 0) {
                        lowProbSustainedSinceMs = currentTimeMs;
                    } else if ((currentTimeMs - lowProbSustainedSinceMs) >= DE_ESCALATION_COOLDOWN_MS) {
                        // De-escalation moves one level per cooldown. From HIGH, reaching NORMAL
                        // takes two separate 30 s windows.
                        transitionTo(State.ELEVATED, currentTimeMs);
                    }
                } else {
                    lowProbSustainedSinceMs = 0;

                    // Check escalation to CRITICAL
                    if (automationProb >= CRITICAL_ENTER_PROB
                            && confidence >= CRITICAL_ENTER_CONF
                            && sustainedMs(currentTimeMs) >= CRITICAL_SUSTAINED_MS) {
                        transitionTo(State.CRITICAL, currentTimeMs);
                    }
                }
                break;

            case CRITICAL:
                // De-escalate if probability drops significantly
                if (automationProb < CRITICAL_EXIT_PROB) {
                    if (lowProbSustainedSinceMs == 0) {
                        // CRITICAL has no higher state, so only the cooldown path can change it.
                        lowProbSustainedSinceMs = currentTimeMs;
                    } else if ((currentTimeMs - lowProbSustainedSinceMs) >= DE_ESCALATION_COOLDOWN_MS) {
                        transitionTo(State.HIGH, currentTimeMs);
                    }
                } else {
                    lowProbSustainedSinceMs = 0;
                }
                break;
        }

        // Track cumulative suspicious time
        if (currentState.ordinal() >= State.ELEVATED.ordinal()) {
            if (lastSuspiciousTimestamp > 0) {
                // The first suspicious sample adds nothing. Time only accrues between consecutive
                // suspicious calls.
                cumulativeSuspiciousTimeMs += (currentTimeMs - lastSuspiciousTimestamp);
            }
            lastSuspiciousTimestamp = currentTimeMs;
        } else {
            lastSuspiciousTimestamp = 0;
            // Slow decay of cumulative suspicious time
            if (cumulativeSuspiciousTimeMs > 0) {
                // Decay is applied per call, not per elapsed time: 100_000 → 95_000 → 90_250. The
                // cast truncates, so small values reach 0 (1 × 0.95 → 0).
                cumulativeSuspiciousTimeMs = (long) (cumulativeSuspiciousTimeMs * 0.95);
            }
        }

        return currentState;
    }

    /** Get the current detection state without updating. */
    public State getState() {
        return currentState;
    }

    /** Get the time spent in the current state (ms). */
    public long sustainedMs(long currentTimeMs) {
        // Before the first update() this returns currentTimeMs itself, because stateEnteredAtMs is
        // still 0.
        return currentTimeMs - stateEnteredAtMs;
    }

    /** Get a human-readable label for the current state. */
    public String getLabel() {
        switch (currentState) {
            case BASELINE: return "Collecting Data";
            case NORMAL:   return "Normal";
            case ELEVATED: return "Elevated";
            case HIGH:     return "High Suspicion";
            case CRITICAL: return "Automation Detected. An email notification has been sent.";
            default:       return "Unknown";
        }
    }

    /** Get cumulative suspicious time in milliseconds. */
    public long getCumulativeSuspiciousTimeMs() {
        return cumulativeSuspiciousTimeMs;
    }

    /** Reset to BASELINE state. */
    public void reset() {
        currentState = State.BASELINE;
        stateEnteredAtMs = 0;
        lowProbSustainedSinceMs = 0;
        cumulativeSuspiciousTimeMs = 0;
        lastSuspiciousTimestamp = 0;
    }

    // ── Internal helpers ─────────────────────────────────────────────────

    private void transitionTo(State newState, long currentTimeMs) {
        currentState = newState;
        // This restarts the sustained-duration clock and cancels any pending cooldown. Cumulative
        // suspicious time is left as it is.
        stateEnteredAtMs = currentTimeMs;
        lowProbSustainedSinceMs = 0;
    }
}
