package com.valleRen.tracker;

import com.valleRen.metaData.AppData;
import com.valleRen.models.AppPropertiesModel;
import com.valleRen.models.CompanySettings;
import com.valleRen.models.UserModel;
import com.valleRen.os_level_utils.OS;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.log4j.Logger;

/**
 * Screen video of the running task, recorded with ffmpeg in 10-minute wall-clock slots (UTC), sped up by
 * CompanySettings.videoRecordingSpeedX, compressed and encrypted into
 * {userId}@@{companyId}-{folder}-{yyyy-MM-dd_HH-mm-ss}-{speed}x-od{seconds}-wsd{seconds}-compressed.enc
 * (the name models/VideoMetadata reads) under ${user.home}/${DATABASE_CACHE_FOLDER_NAME}/screen_recordings.
 */
public class VideoRecordingHandler {
    private static final Logger LGR = Logger.getLogger(VideoRecordingHandler.class);
    private static final String FOLDER_NAME = "screen_recordings";
    private static final int SLOT_MINUTES = 10;
    private static final int FRAME_RATE = 5;
    private static final DateTimeFormatter NAME_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss", Locale.ENGLISH);
    private static VideoRecordingHandler instance;

    private AtomicBoolean running;
    private volatile Process ffmpeg;

    private VideoRecordingHandler() {
        Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "Screen-Recording-Shutdown"));
    }

    public static synchronized VideoRecordingHandler getInstance() {
        if (instance == null) {
            instance = new VideoRecordingHandler();
        }
        return instance;
    }

    private synchronized boolean isRecording() {
        return running != null && running.get();
    }

    /** Records while a task is tracked and the company has screen recording on ("1"). */
    public synchronized void start() {
        if (isRecording() || !"1".equals(CompanySettings.isScreenRecordingEnabled) || !AppData.isTrackerOnRunning) {
            return;
        }
        AtomicBoolean flag = new AtomicBoolean(true);
        running = flag;
        Thread worker = new Thread(() -> recordSlots(flag), "Screen-Recording");
        worker.setDaemon(true);
        worker.start();
        LGR.info("Screen recording started");
    }

    /** Ends the running slot (ffmpeg finishes its file and the slot is stored) and records no more. */
    public synchronized void stop() {
        if (!isRecording()) {
            return;
        }
        running.set(false);
        quit(ffmpeg);
        LGR.info("Screen recording stopped");
    }

    private void recordSlots(AtomicBoolean flag) {
        File dir = new File(System.getProperty("user.home") + File.separator + AppPropertiesModel.getInstance().DATABASE_CACHE_FOLDER_NAME, FOLDER_NAME);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            LGR.error("Cannot create the screen recording folder " + dir);
            flag.set(false);
            return;
        }
        while (flag.get()) {
            LocalDateTime slotStart = LocalDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS);
            LocalDateTime slotEnd = slotStart.truncatedTo(ChronoUnit.HOURS).plusMinutes((slotStart.getMinute() / SLOT_MINUTES + 1) * SLOT_MINUTES);
            long seconds = Math.max(1, Duration.between(slotStart, slotEnd).toSeconds());
            File raw = new File(dir, "recording-" + System.currentTimeMillis() + ".mp4");
            long startedAt = System.currentTimeMillis();
            int exitCode;
            try {
                Process process = new ProcessBuilder(ffmpegCommand(raw, seconds)).redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "ffmpeg.log"))).start();
                ffmpeg = process;
                if (!flag.get()) {
                    quit(process);
                }
                exitCode = process.waitFor();
            } catch (IOException e) {
                LGR.error("ffmpeg could not be started: " + e.getMessage());
                flag.set(false);
                return;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            } finally {
                ffmpeg = null;
            }
            double recordedSeconds = (System.currentTimeMillis() - startedAt) / 1000.0;
            if (!raw.isFile() || raw.length() == 0) {
                LGR.error("ffmpeg wrote no video (exit code " + exitCode + "), see " + new File(dir, "ffmpeg.log"));
                raw.delete();
                flag.set(false);
                return;
            }
            storeSlot(raw, dir, slotStart, recordedSeconds);
        }
    }

    private static List<String> ffmpegCommand(File output, long seconds) {
        List<String> cmd = new ArrayList<>(List.of("ffmpeg", "-y", "-loglevel", "error"));
        if (OS.isWindows()) {
            cmd.addAll(List.of("-f", "gdigrab", "-framerate", String.valueOf(FRAME_RATE), "-i", "desktop"));
        } else if (OS.isMac()) {
            cmd.addAll(List.of("-f", "avfoundation", "-framerate", String.valueOf(FRAME_RATE), "-i", "1:none"));
        } else {
            String display = System.getenv("DISPLAY");
            cmd.addAll(List.of("-f", "x11grab", "-framerate", String.valueOf(FRAME_RATE), "-i", display == null || display.isEmpty() ? ":0" : display));
        }
        cmd.addAll(List.of("-t", String.valueOf(seconds),
                "-vf", "setpts=PTS/" + speed() + ",scale=trunc(iw/2)*2:trunc(ih/2)*2",
                "-r", String.valueOf(FRAME_RATE), "-c:v", "libx264", "-preset", "veryfast", "-crf", "35", "-pix_fmt", "yuv420p",
                output.getAbsolutePath()));
        return cmd;
    }

    private static int speed() {
        try {
            return Math.max(1, (int) Math.round(Double.parseDouble(CompanySettings.videoRecordingSpeedX)));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** Asks ffmpeg to finish its file ('q' on its input); kills it when it does not end. */
    private static void quit(Process process) {
        if (process == null || !process.isAlive()) {
            return;
        }
        try {
            OutputStream in = process.getOutputStream();
            in.write('q');
            in.flush();
            if (!process.waitFor(10, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        } catch (IOException e) {
            process.destroyForcibly();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
        }
    }

    static String slotFileName(int userId, int companyId, LocalDateTime slotStart, int speed, double originalSeconds) {
        return userId + "@@" + companyId + "-" + FOLDER_NAME + "-" + NAME_TIME_FORMAT.format(slotStart) + "-" + speed + "x"
                + String.format(Locale.ENGLISH, "-od%.2f-wsd%.2f", originalSeconds, originalSeconds / speed) + "-compressed.enc";
    }

    private static void storeSlot(File raw, File dir, LocalDateTime slotStart, double recordedSeconds) {
        File target = new File(dir, slotFileName(UserModel.getInstance().getUserId(), UserModel.getInstance().getSelectedCompanyId(),
                slotStart, speed(), recordedSeconds));
        try {
            Files.write(target.toPath(), encrypt(Files.readAllBytes(raw.toPath())));
            LGR.info("Screen recording slot stored: " + target.getName());
        } catch (Exception e) {
            LGR.error("Could not store the screen recording slot: " + e.getMessage(), e);
        } finally {
            raw.delete();
        }
    }

    /** AES-GCM with a key derived from the local cache's key (DATABASE_AES_PASS); the 12-byte IV comes first. */
    static byte[] encrypt(byte[] data) throws Exception {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(AppPropertiesModel.getInstance().DATABASE_AES_PASS.getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        byte[] encrypted = cipher.doFinal(data);
        byte[] out = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return out;
    }
}
