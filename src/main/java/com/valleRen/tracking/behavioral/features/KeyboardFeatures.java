package com.valleRen.tracking.behavioral.features;

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.valleRen.tracking.behavioral.collection.KeyEventRecord;
import com.valleRen.tracking.behavioral.collection.RingBuffer;
import com.valleRen.tracking.behavioral.statistics.IncrementalStats;

import java.util.HashSet;
import java.util.Set;

/**
 * Extracts keyboard behavioral features with typing recognition.
 */
public class KeyboardFeatures {

    private static final Set<Integer> MODIFIER_KEYS = Set.of(
        NativeKeyEvent.VC_SHIFT, NativeKeyEvent.VC_CONTROL, NativeKeyEvent.VC_ALT,
        NativeKeyEvent.VC_META, NativeKeyEvent.VC_CONTEXT_MENU, NativeKeyEvent.VC_CAPS_LOCK,
        NativeKeyEvent.VC_NUM_LOCK, NativeKeyEvent.VC_SCROLL_LOCK
    );

    // Editing and navigation keys that are often pressed repeatedly
    private static final Set<Integer> REPEATING_KEYS = Set.of(
        NativeKeyEvent.VC_BACKSPACE, NativeKeyEvent.VC_ENTER, NativeKeyEvent.VC_SPACE,
        NativeKeyEvent.VC_UP, NativeKeyEvent.VC_DOWN,
        NativeKeyEvent.VC_LEFT, NativeKeyEvent.VC_RIGHT,
        NativeKeyEvent.VC_DELETE
    );

    public static class TypingProfile {
        public final double meanInterKeyDelay;
        public final double interKeyDelayVariance;
        public final double interKeyDelayCv;
        public final int uniqueKeyCodes;
        public final boolean isGenuineTyping;
        public final boolean isKeySpamming;
        public final int totalKeyCount;
        public final double typingBurstRate;
        public final double burstLengthVariance;

        public TypingProfile(double meanInterKeyDelay, double interKeyDelayVariance,
                            double interKeyDelayCv, int uniqueKeyCodes,
                            boolean isGenuineTyping, boolean isKeySpamming,
                            int totalKeyCount, double typingBurstRate, double burstLengthVariance) {
            this.meanInterKeyDelay = meanInterKeyDelay;
            this.interKeyDelayVariance = interKeyDelayVariance;
            this.interKeyDelayCv = interKeyDelayCv;
            this.uniqueKeyCodes = uniqueKeyCodes;
            this.isGenuineTyping = isGenuineTyping;
            this.isKeySpamming = isKeySpamming;
            this.totalKeyCount = totalKeyCount;
            this.typingBurstRate = typingBurstRate;
            this.burstLengthVariance = burstLengthVariance;
        }

        public static TypingProfile defaultProfile(int count) {
            return new TypingProfile(0.0, 0.0, 0.0, 0, false, false, count, 0.0, 0.0);
        }
    }

    public TypingProfile analyze(RingBuffer<KeyEventRecord> keyEvents) {
        int n = keyEvents.size();

        if (n < 3) {
            return TypingProfile.defaultProfile(n);
        }

        Set<Integer> uniqueKeys = new HashSet<>();
        int modifierCount = 0;

        for (int i = 0; i < n; i++) {
            int code = keyEvents.get(i).keyCode();
            if (MODIFIER_KEYS.contains(code)) {
                modifierCount++;
            } else {
                uniqueKeys.add(code);
            }
        }

        IncrementalStats delayStats = new IncrementalStats();
        int validIntervals = 0;
        for (int i = 0; i < n; i++) {
            long interval = keyEvents.get(i).intervalFromPreviousMs();
            if (interval > 0 && interval < 10000) {
                delayStats.update(interval);
                validIntervals++;
            }
        }

        int burstCount = 0;
        int currentBurstLength = 0;
        IncrementalStats burstLengthStats = new IncrementalStats();

        for (int i = 0; i < n; i++) {
            long interval = keyEvents.get(i).intervalFromPreviousMs();
            if (interval > 0 && interval < 300) {
                currentBurstLength++;
            } else {
                if (currentBurstLength >= 3) {
                    burstCount++;
                    burstLengthStats.update(currentBurstLength);
                }
                currentBurstLength = 0;
            }
        }
        if (currentBurstLength >= 3) {
            burstCount++;
            burstLengthStats.update(currentBurstLength);
        }

        double typingBurstRate = 0.0;
        if (n >= 2) {
            long timeSpanMs = keyEvents.newest().timestampMs() - keyEvents.oldest().timestampMs();
            if (timeSpanMs > 0) {
                typingBurstRate = (burstCount * 60000.0) / timeSpanMs;
            }
        }

        boolean isGenuineTyping = false;
        boolean isKeySpamming = false;

        int uniqueNonModifier = uniqueKeys.size();
        double cv = delayStats.coefficientOfVariation();
        boolean containsRepeatingKeys = uniqueKeys.stream().anyMatch(REPEATING_KEYS::contains);

        if (uniqueNonModifier >= 3 && validIntervals >= 5 && cv > 0.15) {
            isGenuineTyping = true;
        }
        else if (n >= 10 && uniqueNonModifier <= 1 && !containsRepeatingKeys) {
            isKeySpamming = true;
        }
        else if (n >= 10 && cv < 0.05 && !containsRepeatingKeys) {
            isKeySpamming = true;
        }

        if (modifierCount > n * 0.8) {
            isGenuineTyping = false;
        }

        return new TypingProfile(
            delayStats.mean(), delayStats.variance(), cv,
            uniqueNonModifier, isGenuineTyping, isKeySpamming,
            n, typingBurstRate, burstLengthStats.variance()
        );
    }
}
