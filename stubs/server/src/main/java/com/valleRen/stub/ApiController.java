package com.valleRen.stub;

import static com.valleRen.stub.StubState.fail;
import static com.valleRen.stub.StubState.num;
import static com.valleRen.stub.StubState.ok;
import static com.valleRen.stub.StubState.str;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Stands in for the ValleRen backend server: the REST calls of the desktop client (sign-in, companies, tasks,
 * time logs, attendance, notifications, e-mail, updates, attachments), plus /stub/* calls for tests and tries.
 */
@RestController
@SuppressWarnings("unchecked")
public class ApiController {
    static final String USER_DESTINATION = "/user/exchange/amq.direct/notify.user.";
    static final String COMPANY_DESTINATION = "/user/exchange/amq.direct/notify.company.";
    private static final String AUTH = "Authorization";

    private final StubState state;
    private final SimpMessagingTemplate stomp;

    public ApiController(StubState state, SimpMessagingTemplate stomp) {
        this.state = state;
        this.stomp = stomp;
    }

    // ---------------------------------------------------------------- health, time, sign-in

    @GetMapping(value = "/health/status", produces = MediaType.TEXT_PLAIN_VALUE)
    public String healthStatus() {
        return "chat server is Up";
    }

    @GetMapping("/health/check")
    public ResponseEntity<String> healthCheck() {
        JSONObject res = new JSONObject();
        res.put("responseCode", "200");
        res.put("status", "UP");
        return json(res);
    }

    @GetMapping("/api/server-time")
    public ResponseEntity<String> serverTime() {
        JSONObject res = ok();
        res.put("server_time", LocalDateTime.now(ZoneOffset.UTC).format(StubState.TS));
        return json(res);
    }

    @PostMapping("/api/auth/login")
    public ResponseEntity<String> login(@RequestBody(required = false) String body) {
        return json(state.login(parse(body)));
    }

    @PostMapping("/api/auth/refresh-token")
    public ResponseEntity<String> refreshToken(@RequestHeader(value = AUTH, required = false) String auth) {
        return authed(auth, state::refreshToken);
    }

    // ---------------------------------------------------------------- user, companies, device

    @PostMapping("/api/users/me")
    public ResponseEntity<String> me(@RequestHeader(value = AUTH, required = false) String auth) {
        return authed(auth, state::me);
    }

    @PostMapping("/api/users/companies")
    public ResponseEntity<String> companies(@RequestHeader(value = AUTH, required = false) String auth) {
        return authed(auth, state::companies);
    }

    @PostMapping("/api/users/company-details")
    public ResponseEntity<String> companyDetails(@RequestHeader(value = AUTH, required = false) String auth,
                                                 @RequestBody(required = false) String body) {
        return authed(auth, s -> state.companyDetails(s, parse(body)));
    }

    @PostMapping("/api/users/mac-address")
    public ResponseEntity<String> updateMacAddress(@RequestHeader(value = AUTH, required = false) String auth,
                                                   @RequestBody(required = false) String body) {
        return authed(auth, s -> state.updateMacAddress(s, parse(body)));
    }

    @PostMapping("/api/users/mac-address/logout")
    public ResponseEntity<String> logoutMacAddress(@RequestHeader(value = AUTH, required = false) String auth,
                                                   @RequestBody(required = false) String body) {
        return authed(auth, s -> state.logoutMacAddress(s, parse(body)));
    }

    // ---------------------------------------------------------------- tasks and time

    @PostMapping("/api/users/projects-activities")
    public ResponseEntity<String> projectsAndActivities(@RequestHeader(value = AUTH, required = false) String auth,
                                                        @RequestBody(required = false) String body) {
        return authed(auth, s -> state.projectsAndActivities(s, parse(body)));
    }

    @PostMapping("/api/activities/status")
    public ResponseEntity<String> activityStatus(@RequestHeader(value = AUTH, required = false) String auth,
                                                 @RequestBody(required = false) String body) {
        return authed(auth, s -> state.activityStatus(s, parse(body)));
    }

    @PostMapping("/api/time-logs")
    public ResponseEntity<String> pushTimeLog(@RequestHeader(value = AUTH, required = false) String auth,
                                              @RequestBody(required = false) String body) {
        return authed(auth, s -> state.pushTimeLog(s, parse(body)));
    }

    @PostMapping("/api/time-logs/today")
    public ResponseEntity<String> todayLogs(@RequestHeader(value = AUTH, required = false) String auth,
                                            @RequestBody(required = false) String body) {
        return authed(auth, s -> state.todayLogs(s, parse(body)));
    }

    @PostMapping("/api/time-logs/by-date")
    public ResponseEntity<String> timesheet(@RequestHeader(value = AUTH, required = false) String auth,
                                            @RequestBody(required = false) String body) {
        return authed(auth, s -> state.timesheet(s, parse(body)));
    }

    @PostMapping("/api/attendance")
    public ResponseEntity<String> pushAttendance(@RequestHeader(value = AUTH, required = false) String auth,
                                                 @RequestBody(required = false) String body) {
        return authed(auth, s -> state.pushAttendance(s, parse(body)));
    }

    @PostMapping("/api/jiggler-logs")
    public ResponseEntity<String> pushJigglerLog(@RequestHeader(value = AUTH, required = false) String auth,
                                                 @RequestBody(required = false) String body) {
        return authed(auth, s -> state.pushJigglerLog(s, parse(body)));
    }

    @PostMapping("/api/emails")
    public ResponseEntity<String> email(@RequestHeader(value = AUTH, required = false) String auth,
                                        @RequestBody(required = false) String body) {
        return authed(auth, s -> state.email(s, parse(body)));
    }

    // ---------------------------------------------------------------- notifications

    @PostMapping("/api/notifications")
    public ResponseEntity<String> notifications(@RequestHeader(value = AUTH, required = false) String auth,
                                                @RequestBody(required = false) String body) {
        return authed(auth, s -> state.notifications(s, parse(body)));
    }

    @PostMapping("/api/notifications/send")
    public ResponseEntity<String> sendNotification(@RequestHeader(value = AUTH, required = false) String auth,
                                                   @RequestBody(required = false) String body) {
        return authed(auth, s -> {
            JSONObject req = parse(body);
            if (!(req.get("message") instanceof JSONObject) || !(req.get("user_ids") instanceof JSONArray)) {
                return fail("02", "message and user_ids are required");
            }
            JSONObject message = (JSONObject) req.get("message");
            JSONArray userIds = (JSONArray) req.get("user_ids");
            for (Object id : userIds) {
                if (!state.userExists(num(id))) {
                    return fail("02", "Unknown user " + id);
                }
            }
            for (Object id : userIds) {
                JSONObject n = state.addNotification(message, num(id), num(message.get("company_id")));
                stomp.convertAndSend(USER_DESTINATION + num(id), n.toJSONString());
            }
            return ok();
        });
    }

    /** For tests and tries: {user_id or company_id, title, event_code, description} goes out over STOMP and is kept. */
    @PostMapping("/stub/notify")
    public ResponseEntity<String> stubNotify(@RequestBody(required = false) String body) {
        JSONObject req = parse(body);
        long userId = num(req.get("user_id"));
        long companyId = num(req.get("company_id"));
        if (!state.userExists(userId) && !state.companyExists(companyId)) {
            return ResponseEntity.badRequest().contentType(MediaType.APPLICATION_JSON)
                    .body(fail("02", "user_id or company_id of a known user or company is required").toJSONString());
        }
        JSONObject description = req.get("description") instanceof JSONObject ? (JSONObject) req.get("description") : parse(str(req.get("description")));
        if (str(req.get("event_code")).endsWith("_release")) {
            state.fillReleaseDescription(description, baseUrl());
        }
        JSONObject message = new JSONObject();
        message.put("title", str(req.get("title")));
        message.put("event_code", str(req.get("event_code")));
        message.put("description", description);
        JSONObject n = state.addNotification(message, state.userExists(userId) ? userId : 0, companyId);
        String destination = state.userExists(userId) ? USER_DESTINATION + userId : COMPANY_DESTINATION + companyId;
        stomp.convertAndSend(destination, n.toJSONString());
        JSONObject res = ok();
        res.put("destination", destination);
        res.put("notification", n);
        return json(res);
    }

    /** The live status (LiveDashboardHandler): no token is sent with it, the user is named in the body. */
    @PostMapping("/api/live-dashboard/status")
    public ResponseEntity<String> liveStatus(@RequestBody(required = false) String body) {
        return json(state.liveStatus(parse(body)));
    }

    @GetMapping("/stub/live-status")
    public ResponseEntity<String> stubLiveStatus() {
        return json(state.liveStatuses());
    }

    @GetMapping("/stub/emails")
    public ResponseEntity<String> stubEmails() {
        return json(state.emails());
    }

    @GetMapping("/stub/attendance")
    public ResponseEntity<String> stubAttendance() {
        return json(state.attendances());
    }

    @GetMapping("/stub/jiggler-logs")
    public ResponseEntity<String> stubJigglerLogs() {
        return json(state.jigglerLogs());
    }

    // ---------------------------------------------------------------- updates

    @PostMapping("/api/app/latest-release")
    public ResponseEntity<String> latestRelease(@RequestHeader(value = AUTH, required = false) String auth,
                                                @RequestBody(required = false) String body) {
        return authed(auth, s -> state.latestRelease(str(parse(body).get("os")), baseUrl()));
    }

    @PostMapping("/api/app/version-update")
    public ResponseEntity<String> versionUpdate(@RequestHeader(value = AUTH, required = false) String auth,
                                                @RequestBody(required = false) String body) {
        return authed(auth, s -> state.versionUpdate(s, parse(body)));
    }

    @GetMapping("/files/setup/{name:.+}")
    public ResponseEntity<byte[]> setupFile(@PathVariable String name) {
        byte[] data = state.setupFile(name);
        return data == null ? ResponseEntity.notFound().build()
                : ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM)
                .header("Content-Disposition", "attachment; filename=\"" + name + "\"").body(data);
    }

    /** The web-and-app tracking helper (stubs/helper), fetched by PythonWebAndAppTracking. */
    @GetMapping("/files/helper/{name:.+}")
    public ResponseEntity<byte[]> helperFile(@PathVariable String name) throws java.io.IOException {
        java.io.File helper = new java.io.File(System.getProperty("stub.helper", "../helper/valleren_helper"));
        return !helper.getName().equals(name) || !helper.isFile() ? ResponseEntity.notFound().build()
                : ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(java.nio.file.Files.readAllBytes(helper.toPath()));
    }

    // ---------------------------------------------------------------- task attachments (AttachmentUploadService)

    @PostMapping("/file/upload-init")
    public ResponseEntity<String> uploadInit(@RequestHeader(value = "AUTH_KEY", required = false) String key,
                                             @RequestBody(required = false) String body) {
        String serverPath = str(parse(body).get("serverPath"));
        return fileAuthed(key, () -> serverPath.isBlank() ? null : uploadResult("uploadId", state.initUpload(serverPath)));
    }

    @GetMapping("/file/upload-status")
    public ResponseEntity<String> uploadStatus(@RequestHeader(value = "AUTH_KEY", required = false) String key,
                                               @RequestParam String serverPath, @RequestParam String uploadId) {
        return fileAuthed(key, () -> {
            JSONArray parts = state.uploadedParts(serverPath, uploadId);
            return parts == null ? null : uploadResult("parts", parts);
        });
    }

    @PostMapping("/file/upload-chunk")
    public ResponseEntity<String> uploadChunk(@RequestHeader(value = "AUTH_KEY", required = false) String key,
                                              @RequestParam String serverPath, @RequestParam String uploadId,
                                              @RequestParam long partNumber, @RequestParam("file") MultipartFile file) {
        return fileAuthed(key, () -> {
            try {
                String eTag = state.uploadPart(serverPath, uploadId, partNumber, file.getBytes());
                return eTag == null ? null : uploadResult("eTag", eTag);
            } catch (java.io.IOException e) {
                return null;
            }
        });
    }

    @PostMapping("/file/upload-finalize")
    public ResponseEntity<String> uploadFinalize(@RequestHeader(value = "AUTH_KEY", required = false) String key,
                                                 @RequestBody(required = false) String body) {
        JSONObject req = parse(body);
        return fileAuthed(key, () -> {
            if (!state.finishUpload(str(req.get("serverPath")), str(req.get("uploadId")), (JSONArray) req.get("parts"))) {
                return null;
            }
            JSONObject res = new JSONObject();
            res.put("status", "DONE");
            return res;
        });
    }

    @GetMapping("/web/storage/app/**")
    public ResponseEntity<byte[]> storedFile(HttpServletRequest request) {
        String path = URLDecoder.decode(request.getRequestURI().substring("/web/storage/app/".length()), StandardCharsets.UTF_8);
        byte[] data = state.file(path);
        return data == null ? ResponseEntity.notFound().build()
                : ResponseEntity.ok().contentType(MediaType.APPLICATION_OCTET_STREAM).body(data);
    }

    // ---------------------------------------------------------------- helpers

    /** 401 for a token that is not ours; "03" for a session signed out by a sign-in on another device. */
    private ResponseEntity<String> authed(String token, Function<StubState.Session, JSONObject> answer) {
        StubState.Session session = state.session(token);
        if (session == null) {
            return ResponseEntity.status(401).contentType(MediaType.APPLICATION_JSON)
                    .body(fail("401", "Invalid or missing token").toJSONString());
        }
        if (session.kicked) {
            return json(fail("03", "Login detected from new device"));
        }
        return json(answer.apply(session));
    }

    /** The upload calls answer {"status":"SUCCESS",...}; a null answer is a refused request. */
    private ResponseEntity<String> fileAuthed(String token, Supplier<JSONObject> answer) {
        StubState.Session session = state.session(token);
        if (session == null || session.kicked) {
            return ResponseEntity.status(401).contentType(MediaType.APPLICATION_JSON).body("{\"status\":\"UNAUTHORIZED\"}");
        }
        JSONObject res = answer.get();
        return res == null ? ResponseEntity.badRequest().contentType(MediaType.APPLICATION_JSON).body("{\"status\":\"FAILED\"}") : json(res);
    }

    private static JSONObject uploadResult(String key, Object value) {
        JSONObject res = new JSONObject();
        res.put("status", "SUCCESS");
        res.put(key, value);
        return res;
    }

    private static ResponseEntity<String> json(JSONObject body) {
        return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(body.toJSONString());
    }

    private static JSONObject parse(String body) {
        try {
            Object o = body == null || body.isBlank() ? null : new JSONParser().parse(body);
            return o instanceof JSONObject ? (JSONObject) o : new JSONObject();
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String baseUrl() {
        return ServletUriComponentsBuilder.fromCurrentContextPath().build().toUriString();
    }
}
