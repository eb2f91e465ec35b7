package com.valleRen.tracking.behavioral;

import com.valleRen.controllers.main_controllers.RunningTrackerModuleController;
import com.valleRen.localDB.dao.JigglerEmailTemplateDAO;
import com.valleRen.localDB.dao.JigglerLogDAO;
import com.valleRen.metaData.AppData;
import com.valleRen.metaData.AppFunctions;
import com.valleRen.metaData.EmailSender;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.JigglerEmailTemplateModel;
import com.valleRen.models.JigglerLogModel;
import com.valleRen.models.UserModel;
import com.valleRen.tracking.behavioral.collection.EventCollector;
import com.valleRen.tracking.behavioral.collection.KeyEventRecord;
import com.valleRen.tracking.behavioral.collection.MouseEventRecord;
import com.valleRen.tracking.behavioral.collection.RingBuffer;
import com.valleRen.tracking.behavioral.features.ClickIntentionModel;
import com.valleRen.tracking.behavioral.features.CrossFeatureCorrelator;
import com.valleRen.tracking.behavioral.features.HumanImperfectionModel;
import com.valleRen.tracking.behavioral.features.KeyboardFeatures;
import com.valleRen.tracking.behavioral.features.MovementBiomechanics;
import com.valleRen.tracking.behavioral.features.TimingFeatures;
import com.valleRen.tracking.behavioral.profile.UserBehavioralProfile;
import com.valleRen.tracking.behavioral.scoring.BayesianScorer;
import com.valleRen.tracking.behavioral.scoring.DetectionState;
import com.valleRen.tracking.behavioral.scoring.EvidenceEngine;

import java.net.InetAddress;
import java.sql.Timestamp;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;

/**
 * Scores the input that {@link EventCollector} gathers for signs of automation (mouse jigglers,
 * auto-clickers) every {@link CompanySettings#getBehavioralAnalysisInterval()} seconds, and reports a
 * CRITICAL detection once: a jiggler_log row and an e-mail, then detection stops until logout.
 */
public class BehavioralAnalysisEngine {

    private static final Logger LGR = Logger.getLogger(BehavioralAnalysisEngine.class);
    private static final String EMAIL_TEMPLATE_NAME = "mouse_jiggler_alert";
    private static final String DETECTION_TYPE = "BEHAVIORAL";

    private static volatile BehavioralAnalysisEngine instance;

    public final EventCollector collector = new EventCollector();

    private final TimingFeatures timingFeatures = new TimingFeatures();
    private final MovementBiomechanics movementBiomechanics = new MovementBiomechanics();
    private final ClickIntentionModel clickIntentionModel = new ClickIntentionModel();
    private final KeyboardFeatures keyboardFeatures = new KeyboardFeatures();
    private final HumanImperfectionModel imperfectionModel = new HumanImperfectionModel();
    private final CrossFeatureCorrelator crossFeatureCorrelator = new CrossFeatureCorrelator();
    private final UserBehavioralProfile profile = new UserBehavioralProfile();
    private final BayesianScorer scorer = new BayesianScorer();
    final DetectionState detectionState = new DetectionState();

    private ScheduledExecutorService scheduler;
    private int actionsAtSessionStart = 0;
    private int scrollsAtSessionStart = 0;
    private int consecutiveSuspiciousCount = 0;

    /** One analysis pass: the profiles that went into the score, the score and the resulting state. */
    record Analysis(TimingFeatures.TimingProfile timing, MovementBiomechanics.MovementProfile movement,
                    KeyboardFeatures.TypingProfile typing, CrossFeatureCorrelator.CorrelationProfile correlations,
                    BayesianScorer.ScoringResult result, DetectionState.State state) {
    }

    BehavioralAnalysisEngine() {
    }

    public static BehavioralAnalysisEngine getInstance() {
        if (instance == null) {
            synchronized (BehavioralAnalysisEngine.class) {
                if (instance == null) {
                    instance = new BehavioralAnalysisEngine();
                }
            }
        }
        return instance;
    }

    // ─── Lifecycle ─────────────────────────────────────────────────────────

    /** Starts the global input hook, and the analysis loop when behavioral detection is enabled. */
    public synchronized void start() {
        collector.start();
        if (scheduler != null || !CompanySettings.isBehavioralDetectionEnabled()) {
            return;
        }
        actionsAtSessionStart = collector.getTotalActions();
        scrollsAtSessionStart = collector.getTotalScrolls();
        consecutiveSuspiciousCount = 0;
        scorer.reset();
        detectionState.reset();
        int intervalSec = Math.max(1, CompanySettings.getBehavioralAnalysisInterval());
        scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BehavioralAnalysisEngine");
            t.setDaemon(true);
            return t;
        });
        scheduler.scheduleAtFixedRate(this::runScheduledAnalysis, intervalSec, intervalSec, TimeUnit.SECONDS);
        LGR.info("BehavioralAnalysisEngine started (interval=" + intervalSec + "s)");
    }

    /** Stops the analysis loop and the global input hook. */
    public synchronized void stop() {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
            LGR.info("BehavioralAnalysisEngine stopped");
        }
        collector.stop();
    }

    private void runScheduledAnalysis() {
        try {
            if (!CompanySettings.isBehavioralDetectionEnabled()) {
                return;
            }
            DetectionState.State before = detectionState.getState();
            Analysis analysis = analyze(System.currentTimeMillis());
            if (analysis.state() != before) {
                LGR.info(EvidenceEngine.generateDebugReport(analysis.state(), analysis.result()));
            }
            if (analysis.state() == DetectionState.State.CRITICAL && before != DetectionState.State.CRITICAL) {
                reportAutomation(analysis);
            }
        } catch (Exception e) {
            LGR.error("Error during behavioral analysis: " + e.getMessage(), e);
        }
    }

    // ─── Analysis ──────────────────────────────────────────────────────────

    /** Scores a snapshot of the collector's buffers and advances the detection state to {@code nowMs}. */
    synchronized Analysis analyze(long nowMs) {
        RingBuffer<MouseEventRecord> clicks;
        RingBuffer<EventCollector.CompletedPath> paths;
        RingBuffer<KeyEventRecord> keys;
        RingBuffer<Long> intervals;
        RingBuffer<Long> clickDelays;
        boolean dragActive;
        collector.getLock().readLock().lock();
        try {
            clicks = copy(collector.getClickEvents());
            paths = copy(collector.getCompletedPaths());
            keys = copy(collector.getKeyEvents());
            intervals = copy(collector.getIntervals());
            dragActive = collector.isDragActive();
        } finally {
            collector.getLock().readLock().unlock();
        }
        // One delay per click, aligned with the paths that end at those clicks
        clickDelays = new RingBuffer<>(Math.max(1, clicks.size()));
        for (int i = 0; i < clicks.size(); i++) {
            clickDelays.add(clicks.get(i).timeSinceLastClickMs());
        }
        int sessionActions = collector.getTotalActions() - actionsAtSessionStart;
        int sessionScrolls = collector.getTotalScrolls() - scrollsAtSessionStart;

        TimingFeatures.TimingProfile timing = timingFeatures.extract(intervals);
        MovementBiomechanics.MovementProfile movement = movementBiomechanics.analyze(paths);
        ClickIntentionModel.IntentionConsistency intentions = clickIntentionModel.analyze(clicks, paths, clickDelays);
        KeyboardFeatures.TypingProfile typing = keyboardFeatures.analyze(keys);
        HumanImperfectionModel.ImperfectionProfile imperfections = imperfectionModel.analyze(paths, clicks, intervals);
        CrossFeatureCorrelator.CorrelationProfile correlations = crossFeatureCorrelator.analyze(paths, clicks, clickDelays, keys);
        UserBehavioralProfile.DeviationReport deviation = profile.computeDeviation(timing, movement);

        BayesianScorer.ScoringResult result = scorer.score(timing, movement, intentions, typing, imperfections,
                correlations, deviation, sessionActions, sessionScrolls, dragActive);
        DetectionState.State state = detectionState.update(result.automationProbability, result.humanConfidence,
                sessionActions, nowMs);
        profile.updateBaseline(timing, movement, result.automationProbability);

        consecutiveSuspiciousCount = state.ordinal() >= DetectionState.State.ELEVATED.ordinal()
                ? consecutiveSuspiciousCount + 1 : 0;
        LGR.debug(EvidenceEngine.generateDebugReport(state, result));
        return new Analysis(timing, movement, typing, correlations, result, state);
    }

    private static <T> RingBuffer<T> copy(RingBuffer<T> source) {
        RingBuffer<T> copy = new RingBuffer<>(Math.max(1, source.size()));
        for (int i = 0; i < source.size(); i++) {
            copy.add(source.get(i));
        }
        return copy;
    }

    // ─── Reporting ─────────────────────────────────────────────────────────

    private void reportAutomation(Analysis analysis) {
        BayesianScorer.ScoringResult result = analysis.result();
        String reason = EvidenceEngine.generateSuspicionReason(analysis.state(), result);
        LGR.warn("Automation detected: " + reason);

        JigglerLogModel log = new JigglerLogModel();
        log.setDetectionType(DETECTION_TYPE);
        log.setPatternName(reason);
        log.setRiskScore((int) Math.round(result.automationProbability));
        log.setConfidenceScore((int) Math.round(result.humanConfidence));
        log.setConsecutiveCount(consecutiveSuspiciousCount);
        log.setTotalDurationMinutes((int) (detectionState.getCumulativeSuspiciousTimeMs() / 60000L));
        log.setDetails(new JSONObject(EvidenceEngine.generateFeatureMap(result, analysis.timing(),
                analysis.movement(), analysis.typing(), analysis.correlations())).toJSONString());
        log.setStatus(analysis.state().name());
        recordDetection(log, EvidenceEngine.generateDebugReport(analysis.state(), result));

        CompanySettings.stopBehavioralDetection();
        if (CompanySettings.isBehavioralEnforcementEnabled() && AppData.isTrackerOnRunning) {
            LGR.warn("Behavioral enforcement: stopping the tracker");
            Platform.runLater(() -> RunningTrackerModuleController.buttonStopTracking(false));
        }
    }

    /**
     * Stores a detection (behavioral or idle pattern) as a jiggler_log row and e-mails it with the
     * "mouse_jiggler_alert" template. The caller sets what is its own (type, pattern, scores, details,
     * status); this fills the rest. {@code emailDetails} goes into the template's {{details}}.
     */
    public static void recordDetection(JigglerLogModel log, String emailDetails) {
        UserModel user = UserModel.getInstance();
        log.setId(UUID.randomUUID().toString());
        log.setUserId(user.getUserId());
        log.setCompanyId(user.getSelectedCompanyId());
        if (AppData.runningActivityModel != null) {
            log.setProjectId(AppData.runningActivityModel.getProjectId());
            log.setUserActivityId(AppData.runningActivityModel.getUserActivityId());
        }
        try {
            InetAddress host = InetAddress.getLocalHost();
            log.setDeviceName(host.getHostName());
            log.setIpAddress(host.getHostAddress());
        } catch (Exception e) {
            LGR.error("Could not read the host name and address: " + e.getMessage(), e);
        }
        log.setMacAddress(AppFunctions.getSerialNumber());
        log.setDetectedAt(new Timestamp(System.currentTimeMillis()));
        log.setPushed(false);
        JigglerEmailTemplateModel template = JigglerEmailTemplateDAO.getTemplateByName(EMAIL_TEMPLATE_NAME);
        if (template != null) {
            log.setRecipientEmails(joinEmails(template.getCc(), template.getBcc()));
        }
        JigglerLogDAO.insertJigglerLog(log);

        JSONObject master = user.getMasterUserDetail();
        JSONObject company = user.getSelectedUserCompany();
        Map<String, String> values = new LinkedHashMap<>();
        values.put("user_name", master.get("first_name") + " " + master.get("last_name"));
        values.put("user_id", String.valueOf(log.getUserId()));
        values.put("company_name", company != null ? String.valueOf(company.get("title")) : "");
        values.put("company_id", String.valueOf(log.getCompanyId()));
        values.put("task_title", AppData.runningActivityModel != null ? AppData.runningActivityModel.getTitle() : "");
        values.put("reason", log.getPatternName());
        values.put("risk_score", String.valueOf(log.getRiskScore()));
        values.put("confidence_score", String.valueOf(log.getConfidenceScore()));
        values.put("detected_at", log.getDetectedAt().toLocalDateTime().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        values.put("device_name", String.valueOf(log.getDeviceName()));
        values.put("details", emailDetails);

        boolean sent;
        if (template != null) {
            sent = EmailSender.send(template.getFromEmail(), template.getCc(), template.getBcc(),
                    fill(template.getSubject(), values), fill(template.getBody(), values));
        } else {
            StringBuilder body = new StringBuilder();
            values.forEach((key, value) -> body.append(key).append(": ").append(value).append('\n'));
            sent = EmailSender.send("Suspicious activity detected for " + values.get("user_name") + " (" + values.get("user_id")
                    + ") of company " + values.get("company_name") + " (" + values.get("company_id") + ")", body.toString(), null, null);
        }
        LGR.info("Detection e-mail " + (sent ? "sent" : "not sent") + " (log " + log.getId() + ")");
    }

    /** Replaces each {{key}} of the template text with its value. */
    private static String fill(String text, Map<String, String> values) {
        if (text == null) {
            return "";
        }
        for (Map.Entry<String, String> e : values.entrySet()) {
            text = text.replace("{{" + e.getKey() + "}}", e.getValue() == null ? "" : e.getValue());
        }
        return text;
    }

    private static String joinEmails(String... lists) {
        StringBuilder sb = new StringBuilder();
        for (String list : lists) {
            if (list != null && !list.isBlank()) {
                sb.append(sb.length() > 0 ? "," : "").append(list.trim());
            }
        }
        return sb.length() > 0 ? sb.toString() : null;
    }
}
