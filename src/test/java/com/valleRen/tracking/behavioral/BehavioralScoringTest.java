package com.valleRen.tracking.behavioral;

import com.github.kwhat.jnativehook.keyboard.NativeKeyEvent;
import com.github.kwhat.jnativehook.mouse.NativeMouseEvent;
import com.github.kwhat.jnativehook.mouse.NativeMouseWheelEvent;
import com.valleRen.tracking.behavioral.collection.EventCollector;
import com.valleRen.tracking.behavioral.collection.MouseEventRecord;
import com.valleRen.tracking.behavioral.scoring.DetectionState;
import com.valleRen.tracking.behavioral.scoring.EvidenceEngine;
import com.valleRen.tracking.behavioral.statistics.IncrementalStats;
import org.junit.jupiter.api.Test;

import java.util.Random;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Mouse-jiggler scoring: input streams go into the EventCollector through its jnativehook listener
 * methods; the engine's analysis pass (features, BayesianScorer, DetectionState, EvidenceEngine) runs
 * every 10 s of event time, as the engine's loop does. Events carry their time in getWhen(), as the
 * native hook stamps them.
 */
class BehavioralScoringTest {

    private static final int[] LETTERS = {NativeKeyEvent.VC_A, NativeKeyEvent.VC_E, NativeKeyEvent.VC_T,
            NativeKeyEvent.VC_O, NativeKeyEvent.VC_N, NativeKeyEvent.VC_S, NativeKeyEvent.VC_R, NativeKeyEvent.VC_I,
            NativeKeyEvent.VC_SPACE, NativeKeyEvent.VC_BACKSPACE, NativeKeyEvent.VC_L, NativeKeyEvent.VC_D};

    private final BehavioralAnalysisEngine engine = new BehavioralAnalysisEngine();
    private final EventCollector collector = engine.collector;
    private final Random rnd = new Random(7);
    private long when = 5_000_000;
    private long nextAnalysis = when + 10_000;
    private DetectionState.State highest = DetectionState.State.BASELINE;
    private BehavioralAnalysisEngine.Analysis last;

    @Test
    void humanMovesClicksAndTypingStayClean() {
        int x = 700, y = 450;
        long end = when + 20 * 60_000L;
        while (when < end) {
            int tx = 40 + rnd.nextInt(1320), ty = 40 + rnd.nextInt(820);
            moveLikeAHand(x, y, tx, ty);
            x = tx;
            y = ty;
            advance(120 + rnd.nextInt(450));
            click(x, y);
            if (rnd.nextDouble() < 0.5) {
                type(3 + rnd.nextInt(20));
            }
            if (rnd.nextDouble() < 0.15) {
                for (int i = 0; i < 2 + rnd.nextInt(6); i++) {
                    advance(30 + rnd.nextInt(120));
                    collector.nativeMouseWheelMoved(wheel(x, y));
                }
            }
            advance(200 + (long) (rnd.nextExponential() * 2500));
        }
        report("human");
        assertEquals(DetectionState.State.NORMAL, last.state(), "left the baseline and stayed normal");
        assertEquals(DetectionState.State.NORMAL, highest);
        assertTrue(last.result().automationProbability < 45, "P(automation) " + last.result().automationProbability);
    }

    @Test
    void regularSmallMovesWithoutClicksOrKeysAreFlagged() {
        for (int i = 0; i < 20 * 30; i++) {
            advance(2000);
            collector.nativeMouseMoved(mouse(NativeMouseEvent.NATIVE_MOUSE_MOVED, 700 + i % 2, 450, 0));
        }
        report("jiggler");
        assertEquals(DetectionState.State.CRITICAL, last.state());
        assertTrue(last.result().automationProbability >= 85, "P(automation) " + last.result().automationProbability);
        assertTrue(EvidenceEngine.generateSuspicionReason(last.state(), last.result()).startsWith("Automation Detected"));
    }

    @Test
    void aClickEndsThePathThatLedToIt() {
        collector.nativeMouseMoved(mouse(NativeMouseEvent.NATIVE_MOUSE_MOVED, 100, 100, 0));
        for (int i = 1; i <= 10; i++) {           // 10 px every 10 ms along a straight line, then rest
            advance(10);
            collector.nativeMouseMoved(mouse(NativeMouseEvent.NATIVE_MOUSE_MOVED, 100 + 10 * i, 100, 0));
        }
        advance(300);
        click(200, 100);
        advance(1000);
        click(260, 180);                           // no movement since the last click: a 100 px jump

        EventCollector.CompletedPath moved = collector.getCompletedPaths().get(0);
        assertEquals(11, moved.pointCount());
        assertEquals(100, moved.straightLineDistance(), 1e-9);
        assertEquals(1.0, moved.pathEfficiency(), 1e-9);
        assertEquals(1.0, moved.meanVelocity(), 1e-9);
        assertEquals(0, moved.speedAtClick(), 1e-9, "rested 300 ms before the click");
        assertEquals(400, moved.pathDurationMs());
        assertEquals(0, moved.initiationAngularError(), 1e-9);

        EventCollector.CompletedPath jump = collector.getCompletedPaths().get(1);
        assertEquals(0, jump.pointCount());
        assertEquals(100, jump.straightLineDistance(), 1e-9);
        MouseEventRecord second = collector.getClickEvents().newest();
        assertEquals(0, second.movesSinceLastClick());
        assertEquals(1060, second.timeSinceLastClickMs(), "1000 ms after the release, 60 ms after the press");
        // actions: the movement start, two clicks; the quick follow-up moves are one movement
        assertEquals(3, collector.getTotalActions());
        assertEquals(11, collector.getTotalMoves());
    }

    @Test
    void timingSkewnessAndKurtosisAreTheSampleEstimates() {
        // the scorer tells a human's right-skewed timing (about 1.2) from a jiggler's symmetric one (about 0.1)
        assertEquals(1.697, IncrementalStats.fromArray(new double[]{1, 2, 3, 4, 10}, 5).skewness(), 1e-3);
        assertEquals(-1.2, IncrementalStats.fromArray(new double[]{1, 2, 3, 4}, 4).kurtosis(), 1e-9);
    }

    // ─── Streams ───────────────────────────────────────────────────────────

    /** Minimum-jerk reach with a curved course, sampled every 7-16 ms, sometimes overshooting and correcting. */
    private void moveLikeAHand(int x0, int y0, int x1, int y1) {
        double dist = Math.hypot(x1 - x0, y1 - y0);
        double dur = 150 + 110 * Math.log(1 + dist / 30) / Math.log(2) + rnd.nextGaussian() * 30;
        double bulge = (rnd.nextDouble() - 0.5) * 0.25 * dist;
        double nx = -(y1 - y0) / Math.max(dist, 1), ny = (x1 - x0) / Math.max(dist, 1);
        double overshoot = rnd.nextDouble() < 0.3 ? 1.03 + rnd.nextDouble() * 0.05 : 1.0;
        for (double t = 0; t < dur; ) {
            int step = 7 + rnd.nextInt(10);
            t += step;
            advance(step);
            double u = Math.min(1, t / dur);
            double s = (10 * u * u * u - 15 * u * u * u * u + 6 * u * u * u * u * u) * overshoot;
            double arc = bulge * Math.sin(Math.PI * Math.min(1, s));
            collector.nativeMouseMoved(mouse(NativeMouseEvent.NATIVE_MOUSE_MOVED,
                    (int) Math.round(x0 + (x1 - x0) * s + nx * arc + rnd.nextGaussian()),
                    (int) Math.round(y0 + (y1 - y0) * s + ny * arc + rnd.nextGaussian()), 0));
        }
        if (overshoot > 1.0) {
            advance(80 + rnd.nextInt(120));
            collector.nativeMouseMoved(mouse(NativeMouseEvent.NATIVE_MOUSE_MOVED, x1, y1, 0));
        }
    }

    private void type(int count) {
        for (int i = 0; i < count; i++) {
            advance(60 + (long) Math.abs(rnd.nextGaussian() * 140) + (rnd.nextDouble() < 0.1 ? 600 : 0));
            int code = LETTERS[rnd.nextInt(LETTERS.length)];
            collector.nativeKeyPressed(key(NativeKeyEvent.NATIVE_KEY_PRESSED, code));
            advance(40 + rnd.nextInt(60));
            collector.nativeKeyReleased(key(NativeKeyEvent.NATIVE_KEY_RELEASED, code));
        }
    }

    private void click(int x, int y) {
        collector.nativeMousePressed(mouse(NativeMouseEvent.NATIVE_MOUSE_PRESSED, x, y, NativeMouseEvent.BUTTON1));
        advance(60);
        collector.nativeMouseReleased(mouse(NativeMouseEvent.NATIVE_MOUSE_RELEASED, x, y, NativeMouseEvent.BUTTON1));
    }

    /** Moves the event clock on; runs the engine's analysis pass at every 10 s of event time. */
    private void advance(long ms) {
        when += ms;
        while (when >= nextAnalysis) {
            last = engine.analyze(nextAnalysis);
            if (last.state().compareTo(highest) > 0) {
                highest = last.state();
            }
            nextAnalysis += 10_000;
        }
    }

    private void report(String stream) {
        System.out.println(stream + ": highest=" + highest + "\n"
                + EvidenceEngine.generateDebugReport(last.state(), last.result()));
    }

    // ─── jnativehook events, stamped with the event clock ─────────────────

    private NativeMouseEvent mouse(int id, int x, int y, int button) {
        long t = when;
        return new NativeMouseEvent(id, 0, x, y, 1, button) {
            @Override
            public long getWhen() {
                return t;
            }
        };
    }

    private NativeMouseWheelEvent wheel(int x, int y) {
        long t = when;
        return new NativeMouseWheelEvent(NativeMouseEvent.NATIVE_MOUSE_WHEEL, 0, x, y, 0,
                NativeMouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1) {
            @Override
            public long getWhen() {
                return t;
            }
        };
    }

    private NativeKeyEvent key(int id, int code) {
        long t = when;
        return new NativeKeyEvent(id, 0, 0, code, NativeKeyEvent.CHAR_UNDEFINED) {
            @Override
            public long getWhen() {
                return t;
            }
        };
    }
}
