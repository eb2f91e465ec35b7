/*
 * Uploads locally queued attachments to the server in 5 MB parts, resuming from whatever parts are
 * already recorded, and reports progress to an optional listener. One background thread runs
 * processQueue, which asks the DAO for pending uploads of the current user and company and passes
 * each one to uploadFile. uploadFile opens a server upload session (initializeUpload) or checks an
 * existing one (syncUploadStatus), sends each missing part with uploadChunk, and completes the
 * session with finalizeUpload. The upload id and the JSON list of stored parts live on the model
 * and are written back through the DAO after each step, so an interrupted upload can resume on a
 * later pass. calculateChecksum is a standalone SHA-256 helper that shares no state with the
 * queue.
 */
package com.valleRen.tracking;

import com.valleRen.apis.TTHApi;
import com.valleRen.localDB.dao.UploadingAttachmentsDAO;
import com.valleRen.models.UploadingAttachmentModel;
import com.valleRen.models.UserModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class AttachmentUploadService {
    private static final Logger LGR = Logger.getLogger(AttachmentUploadService.class);
    /**
     * Part size in bytes, which sets both the part count and each part's offset: a 12 MB file
     * gives ceil(12/5) = 3 parts of 5, 5 and 2 MB, at offsets 0, 5 MB and 10 MB.
     */
    private static final long CHUNK_SIZE = 5 * 1024 * 1024; // 5MB
    
    /**
     * Created lazily by getInstance; the constructor is public, so any direct construction gets
     * its own DAO, parser and executor.
     */
    private static AttachmentUploadService instance;
    private final UploadingAttachmentsDAO dao;
    private final JSONParser jsonParser;
    private final ExecutorService executor;
    /**
     * Set to true by startAsync so that a second call does not submit another loop; processQueue
     * and its inner loop keep running only while it stays true.
     */
    private boolean isRunning = false;
    
    /**
     * currentIndex is the 1-based position of the file in the current batch and fileProgress is a
     * fraction from 0 to 1; (0, 0, "", 0, false) is sent while nothing is pending.
     */
    public interface ProgressListener {
        void onProgressUpdate(int currentIndex, int totalCount, String fileName, double fileProgress, boolean isCompleted);
    }
    private ProgressListener progressListener;

    /**
     * Synchronized so that concurrent first calls still create a single shared instance.
     */
    public static synchronized AttachmentUploadService getInstance() {
        if (instance == null) {
            instance = new AttachmentUploadService();
        }
        return instance;
    }

    public AttachmentUploadService() {
        this.dao = new UploadingAttachmentsDAO();
        this.jsonParser = new JSONParser();
        // One worker thread, so at most one processQueue loop runs per instance and files and
        // parts go out one at a time, in order.
        this.executor = Executors.newSingleThreadExecutor();
    }

    /**
     * The field is read on every notifyProgress call, so a listener set or replaced mid-upload
     * takes effect from the next update.
     */
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    public void triggerUpload() {
        startAsync();
    }

    /**
     * Only the first call submits the loop; later calls return at once while isRunning is true.
     */
    public void startAsync() {
        if (isRunning) return;
        isRunning = true;
        executor.submit(this::processQueue);
    }

    /**
     * Each pass re-queries the DAO and walks the returned batch once, then queries again, so files
     * added during a pass are picked up on the next one.
     */
    private void processQueue() {
        while (isRunning) {
            try {
                List<UploadingAttachmentModel> pending = dao.getPendingUploads(
                    UserModel.getInstance().getUserId(),
                    UserModel.getInstance().getSelectedCompanyId()
                );
                
                if (pending.isEmpty()) {
                    // Tells the listener that nothing is pending, then polls again after 10
                    // seconds.
                    notifyProgress(0, 0, "", 0, false);
                    Thread.sleep(10000); // Wait 10s before checking again if empty
                    continue;
                }

                int totalCount = pending.size();
                // i + 1 turns the index into the 1-based position shown to the listener; the
                // isRunning check lets the loop stop between files.
                for (int i = 0; i < totalCount && isRunning; i++) {
                    UploadingAttachmentModel model = pending.get(i);
                    notifyProgress(i + 1, totalCount, model.getFileName(), 0, false);
                    
                    if (uploadFile(model, i + 1, totalCount)) {
                        // Only a full upload, ending in a successful finalize, moves the row to
                        // "completed"; a failed one keeps its status and saved parts.
                        dao.updateStatus(model.getId(), "completed");
                        notifyProgress(i + 1, totalCount, model.getFileName(), 1.0, true);
                    } else {
                        LGR.warn("AttachmentUploadService: Upload failed for " + model.getFileName() + ". Waiting 30s before retry...");
                        // After the pause the loop goes on to the next file in this batch; the
                        // failed file is seen again only if a later query still returns it.
                        Thread.sleep(30000); // Wait 30s before retrying
                    }
                }
            } catch (Exception e) {
                // Any exception in the pass, including an interrupted sleep, ends up here; the 5
                // second pause keeps a failing DAO or network from being polled in a tight loop.
                LGR.error("AttachmentUploadService: Queue processing error: " + e.getMessage());
                 // Catch any error and wait a bit to avoid crazy CPU loop
                try { Thread.sleep(5000); } catch (InterruptedException ignored) {}
            }
        }
    }

    /**
     * Returns true only when every part is on the server and finalization succeeds. It returns
     * false if the file is missing, the session cannot be opened, any part fails, or an exception
     * is thrown. Parts sent before a failure stay saved on the model and in the DAO, so the next
     * attempt skips them.
     */
    private boolean uploadFile(UploadingAttachmentModel model, int currentIndex, int totalCount) {
        File file = new File(model.getLocalPath());
        if (!file.exists()) {
            LGR.error("AttachmentUploadService: File not found: " + model.getLocalPath());
            return false;
        }

        try {
            // 1. Init if needed
            if (model.getUploadId() == null || model.getUploadId().isEmpty()) {
                // No upload id yet, so a new server session is opened before any part is sent.
                if (!initializeUpload(model)) return false;
            } else {
                // 1.1 Verify status with server to sync local and server state
                if (!syncUploadStatus(model)) {
                    // The server no longer confirms the saved session, so the old part list is
                    // cleared before a fresh session replaces the upload id; otherwise parts from
                    // the old session would be skipped and then finalized.
                    model.setStoredParts("[]");
                    if (!initializeUpload(model)) return false;
                }
            }

            // 2. Load stored parts
            List<JSONObject> storedParts = parseStoredParts(model.getStoredParts());
            
            // 3. Chunk and Upload
            long totalSize = file.length();
            // Rounds up so a short last part still counts: 10 MB gives 2 parts and 10 MB plus one
            // byte gives 3. An empty file gives 0 parts, so no chunk is sent and finalize is
            // called with the stored list.
            int totalParts = (int) Math.ceil((double) totalSize / CHUNK_SIZE);
            
            try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                for (int i = 1; i <= totalParts; i++) {
                    // Check if already uploaded
                    final int partNum = i;
                    // Skips part numbers already in the stored list. The value is read as Long
                    // because json-simple parses JSON integers as Long and uploadChunk stores long
                    // values.
                    if (storedParts.stream().anyMatch(p -> ((Long)p.get("partNumber")).intValue() == partNum)) {
                        continue;
                    }

                    long offset = (long) (i - 1) * CHUNK_SIZE;
                    // Only the last part can be shorter than CHUNK_SIZE: for a 12 MB file, part 3
                    // starts at 10 MB and reads 12 − 10 = 2 MB.
                    int length = (int) Math.min(CHUNK_SIZE, totalSize - offset);
                    byte[] data = new byte[length];
                    raf.seek(offset);
                    // readFully either fills the whole buffer or throws, for example if the file
                    // shrank, and the outer catch then returns false.
                    raf.readFully(data);

                    JSONObject chunkResponse = uploadChunk(model, i, data);
                    if (chunkResponse != null) {
                        storedParts.add(chunkResponse);
                        // The model's part list is updated right after each part, so the DAO write
                        // below and any later finalize see it.
                        model.setStoredParts(JSONArray.toJSONString(storedParts));
                        
                        // Update DB
                        long uploadedBytes = (long) storedParts.size() * CHUNK_SIZE;
                        // The byte count estimates every stored part as a full 5 MB and switches
                        // to the exact size on the last part: for a 12 MB file, two stored parts
                        // give 10 MB and part 3 gives 12 MB.
                        if (i == totalParts) uploadedBytes = totalSize;
                        
                        // Saves the byte count, upload id and part list after every part, which is
                        // what lets a later run resume after a crash or restart.
                        dao.updateProgressAndMetadata(model.getId(), uploadedBytes, model.getUploadId(), model.getStoredParts());
                        // The fraction shown to the listener, for example 10 MB of 12 MB ≈ 0.83.
                        notifyProgress(currentIndex, totalCount, model.getFileName(), (double)uploadedBytes / totalSize, false);
                    } else {
                        LGR.error("AttachmentUploadService: Failed to upload part " + i + " for " + model.getFileName());
                        // Stops at the first failed part; parts already saved are kept for the
                        // next attempt.
                        return false;
                    }
                }
            }

            // 4. Finalize
            if (finalizeUpload(model, storedParts)) {
                LGR.info("AttachmentUploadService: Upload completed successfully for " + model.getFileName());
                return true;
            } else {
                LGR.error("AttachmentUploadService: Finalization FAILED for " + model.getFileName());
            }
        } catch (Exception e) {
            LGR.error("AttachmentUploadService: Upload error for " + model.getFileName() + ": " + e.getMessage());
        }
        return false;
    }

    /**
     * Posts the server path to /file/upload-init and succeeds only if the response carries an
     * uploadId. The new id goes on the model, and the DAO row is reset to 0 bytes with an empty
     * part list.
     */
    private boolean initializeUpload(UploadingAttachmentModel model) {
        try {
            JSONObject body = new JSONObject();
            body.put("serverPath", model.getServerPath());
            JSONObject response = sendApiRequest("POST", "/file/upload-init", body);
            if (response != null && response.containsKey("uploadId")) {
                String uploadId = (String) response.get("uploadId");
                model.setUploadId(uploadId);
                dao.updateProgressAndMetadata(model.getId(), 0, uploadId, "[]");
                return true;
            }
        } catch (Exception e) {
             LGR.error("AttachmentUploadService: Init upload failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Asks /file/upload-status which parts the server holds for this session and treats that list
     * as the truth. It succeeds only when the response status is "SUCCESS". A response without a
     * status throws inside the try, and the method then returns false.
     */
    private boolean syncUploadStatus(UploadingAttachmentModel model) {
        try {
            // URLEncoder encodes a space as "+" and "/" as "%2F", so "a b/c.pdf" is sent as
            // "a+b%2Fc.pdf".
            String encodedPath = java.net.URLEncoder.encode(model.getServerPath(), "UTF-8");
            String encodedId = java.net.URLEncoder.encode(model.getUploadId(), "UTF-8");
            String path = "/file/upload-status?serverPath=" + encodedPath + "&uploadId=" + encodedId;
            JSONObject response = sendApiRequest("GET", path, null);
            if (response != null && response.get("status").equals("SUCCESS")) {
                JSONArray parts = (JSONArray) response.get("parts");
                // Use lowercase eTag to match the rest of the code
                JSONArray normalizedParts = new JSONArray();
                for (Object o : parts) {
                    JSONObject p = (JSONObject) o;
                    JSONObject normalized = new JSONObject();
                    
                    // Normalize the possible spellings of the part number and eTag keys
                    Object pNum = p.get("partNumber");
                    // Accepts either key spelling and always stores the value under partNumber,
                    // the key that uploadFile and finalizeUpload read.
                    if (pNum == null) pNum = p.get("part_number");
                    normalized.put("partNumber", pNum);
                    
                    Object tag = p.get("eTag");
                    if (tag == null) tag = p.get("etag");
                    if (tag == null) tag = p.get("ETag");
                    // The eTag is looked up under three spellings and stored as eTag; if none is
                    // found it is stored as null.
                    normalized.put("eTag", tag);
                    
                    normalizedParts.add(normalized);
                }
                
                // Replaces the local part list completely, so parts the server does not report
                // will be sent again.
                model.setStoredParts(normalizedParts.toJSONString());
                
                // Update progress based on actual stored parts
                long size = 0;
                for (Object o : parts) {
                    JSONObject p = (JSONObject) o;
                    Object s = p.get("size");
                    // Only parts that carry a size count toward progress: two reported parts of
                    // 5242880 bytes each give 10485760, and a part without a size adds 0.
                    if (s != null) size += (Long) s; // Assuming server returns size
                }
                dao.updateProgressAndMetadata(model.getId(), size, model.getUploadId(), model.getStoredParts());
                return true;
            }
        } catch (Exception e) {
            LGR.error("AttachmentUploadService: Sync status failed: " + e.getMessage());
        }
        return false;
    }

    /**
     * Sends one part as a multipart/form-data POST made of the serverPath, uploadId and partNumber
     * fields plus the raw bytes. It returns {partNumber, eTag} only for HTTP 200 with status
     * "SUCCESS" and an eTag; every other outcome returns null.
     */
    private JSONObject uploadChunk(UploadingAttachmentModel model, int partNumber, byte[] data) {
        // The boundary only needs to separate the form parts; it is built from the current time in
        // milliseconds.
        String boundary = "---" + System.currentTimeMillis() + "---";
        String LINE_FEED = "\r\n";
        
        HttpURLConnection conn = null;
        try {
            String fullUrl = com.valleRen.models.AppPropertiesModel.getInstance().BASE_URL + "/file/upload-chunk";
            LGR.info("AttachmentUploadService URL [CHUNK]: " + fullUrl + " | Method: POST | Part: " + partNumber);
            URL url = new URL(fullUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("AUTH_KEY", TTHApi.AUTH_KEY);

            try (OutputStream out = conn.getOutputStream();
                 PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), true)) {
                
                addFormField(writer, out, boundary, "serverPath", model.getServerPath());
                addFormField(writer, out, boundary, "uploadId", model.getUploadId());
                addFormField(writer, out, boundary, "partNumber", String.valueOf(partNumber));

                writer.append("--").append(boundary).append(LINE_FEED);
                writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(model.getFileName()).append("\"").append(LINE_FEED);
                writer.append("Content-Type: application/octet-stream").append(LINE_FEED).append(LINE_FEED);
                // Flushed so the header reaches the stream before the raw bytes written next.
                writer.flush();
                out.write(data);
                out.flush();
                writer.append(LINE_FEED).flush();
                // The CRLF ends the file data and the boundary with a trailing "--" closes the
                // multipart body.
                writer.append("--").append(boundary).append("--").append(LINE_FEED).flush();
            }

            int responseCode = conn.getResponseCode();
            if (responseCode == 200) {
                // A response without a status field throws here and is caught below, so the method
                // returns null.
                JSONObject resp = (JSONObject) jsonParser.parse(new InputStreamReader(conn.getInputStream()));
                if (resp.get("status").equals("SUCCESS")) {
                    // Normalize eTag from response with more variations
                    Object eTagObj = resp.get("eTag");
                    if (eTagObj == null) eTagObj = resp.get("etag");
                    if (eTagObj == null) eTagObj = resp.get("ETag");
                    
                    if (eTagObj == null) {
                        LGR.error("AttachmentUploadService: eTag NOT FOUND in any case! Response: " + resp.toJSONString());
                        return null;
                    }
                    String eTag = eTagObj.toString();
                    LGR.info("AttachmentUploadService: Received eTag for part " + partNumber + ": " + eTag);
                    
                    JSONObject part = new JSONObject();
                    // Stored as long so it matches the Long values that json-simple produces when
                    // the list is read back.
                    part.put("partNumber", (long) partNumber);
                    part.put("eTag", eTag);
                    return part;
                } else {
                    LGR.error("AttachmentUploadService: Server returned FAILURE for part " + partNumber + ": " + resp.toJSONString());
                }
            } else {
                LGR.error("AttachmentUploadService: Chunk upload HTTP error " + responseCode);
            }
        } catch (Exception e) {
            LGR.error("AttachmentUploadService: Chunk upload failed: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * Sorts the part list in place by part number, which also reorders the caller's list. It then
     * posts serverPath, uploadId and the parts to /file/upload-finalize. It succeeds on HTTP 200
     * with status "DONE" or "SUCCESS".
     */
    private boolean finalizeUpload(UploadingAttachmentModel model, List<JSONObject> parts) {
        try {
            // Sort parts by partNumber
            parts.sort(Comparator.comparingLong(o -> (Long) o.get("partNumber")));
            
            // Manual construction of the JSON body
            StringBuilder partsJson = new StringBuilder("[");
            for (int i = 0; i < parts.size(); i++) {
                JSONObject p = parts.get(i);
                // Each entry looks like {"partNumber":1,"eTag":"…"}, with the eTag escaped so that
                // quotes or backslashes cannot break the JSON.
                partsJson.append(String.format("{\"partNumber\":%d,\"eTag\":\"%s\"}", 
                        ((Long)p.get("partNumber")).intValue(), JSONValue.escape(String.valueOf(p.get("eTag")))));
                // A comma follows every entry except the last, so three parts give
                // "[{…},{…},{…}]".
                if (i < parts.size() - 1) partsJson.append(",");
            }
            partsJson.append("]");

            String bodyString = String.format("{\"serverPath\":\"%s\",\"uploadId\":\"%s\",\"parts\":%s}",
                    JSONValue.escape(model.getServerPath()),
                    JSONValue.escape(model.getUploadId()),
                    partsJson.toString());

            LGR.info("AttachmentUploadService: Finalizing with manual JSON: " + bodyString);

            HttpURLConnection conn = null;
            try {
                URL url = new URL(com.valleRen.models.AppPropertiesModel.getInstance().BASE_URL + "/file/upload-finalize");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("AUTH_KEY", TTHApi.AUTH_KEY);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept", "application/json");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                conn.setDoOutput(true);

                byte[] bodyBytes = bodyString.getBytes(StandardCharsets.UTF_8);
                // Sends an exact Content-Length and streams the body without buffering it; the
                // length counts UTF-8 bytes, not characters.
                conn.setFixedLengthStreamingMode(bodyBytes.length);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(bodyBytes);
                }

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    JSONObject resp = (JSONObject) jsonParser.parse(new InputStreamReader(conn.getInputStream()));
                    return "DONE".equals(resp.get("status")) || "SUCCESS".equals(resp.get("status"));
                } else {
                    // On a non-200 reply the server's error body is read only for the log; a
                    // failure while reading it is ignored.
                    StringBuilder errorMsg = new StringBuilder();
                    try (java.io.InputStream es = conn.getErrorStream()) {
                        if (es != null) {
                            try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(es))) {
                                String line;
                                while ((line = br.readLine()) != null) errorMsg.append(line);
                            }
                        }
                    } catch (Exception ignored) {}
                    LGR.error("AttachmentUploadService: Finalize Error " + responseCode + ". Response: " + errorMsg.toString());
                }
            } finally {
                if (conn != null) conn.disconnect();
            }
        } catch (Exception e) {
            LGR.error("AttachmentUploadService: Finalize exception: " + e.getMessage());
        }
        return false;
    }

    /**
     * Writes one text field as a boundary line, a Content-Disposition header, a blank line, the
     * value and a CRLF, then flushes so the text is sent before any raw bytes.
     */
    private void addFormField(PrintWriter writer, OutputStream out, String boundary, String name, String value) {
        String LINE_FEED = "\r\n";
        writer.append("--").append(boundary).append(LINE_FEED);
        writer.append("Content-Disposition: form-data; name=\"").append(name).append("\"").append(LINE_FEED).append(LINE_FEED);
        writer.append(value).append(LINE_FEED).flush();
    }

    /**
     * Sends a JSON request to BASE_URL plus path and parses any 2xx reply as a JSON object. Other
     * status codes log the error body and return null, as do exceptions. Output is enabled only
     * when there is a body, so a GET is sent without one.
     */
    private JSONObject sendApiRequest(String method, String path, JSONObject body) {
        HttpURLConnection conn = null;
        try {
            String fullUrl = com.valleRen.models.AppPropertiesModel.getInstance().BASE_URL + path;
            LGR.info("AttachmentUploadService URL: " + fullUrl + " | Method: " + method);
            URL url = new URL(fullUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("AUTH_KEY", TTHApi.AUTH_KEY);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setDoOutput(body != null);

            if (body != null) {
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
                }
            }

            int responseCode = conn.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                return (JSONObject) jsonParser.parse(new InputStreamReader(conn.getInputStream()));
            } else {
                StringBuilder errorMsg = new StringBuilder();
                try (java.io.InputStream es = conn.getErrorStream()) {
                    if (es != null) {
                        try (java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(es))) {
                            String line;
                            while ((line = br.readLine()) != null) errorMsg.append(line);
                        }
                    }
                } catch (Exception ignored) {}
                LGR.error("AttachmentUploadService: API Error " + responseCode + " for " + path + ". Response: " + errorMsg.toString());
            }
        } catch (Exception e) {
            LGR.error("AttachmentUploadService: Request exception for " + path + ": " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
        }
        return null;
    }

    /**
     * Returns a mutable list, since uploadFile appends to it; null, empty or unparseable input
     * gives an empty list, so every part is then sent again.
     */
    private List<JSONObject> parseStoredParts(String json) {
        try {
            if (json == null || json.isEmpty()) return new ArrayList<>();
            JSONArray arr = (JSONArray) jsonParser.parse(json);
            List<JSONObject> list = new ArrayList<>();
            for (Object o : arr) list.add((JSONObject)o);
            return list;
        } catch (Exception e) {
            return new ArrayList<>();
        }
    }

    /**
     * Calls the listener on the JavaFX application thread so it can update the UI; the arguments
     * are captured at call time.
     */
    private void notifyProgress(int currentIndex, int totalCount, String fileName, double fileProgress, boolean isCompleted) {
        if (progressListener != null) {
            javafx.application.Platform.runLater(() -> {
                progressListener.onProgressUpdate(currentIndex, totalCount, fileName, fileProgress, isCompleted);
            });
        }
    }

    /**
     * Returns the SHA-256 of the file's contents as 64 lowercase hex characters, read in 1 KB
     * blocks. Any error, such as an unreadable file, returns an empty string.
     */
    public static String calculateChecksum(File file) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (FileInputStream fis = new FileInputStream(file)) {
                byte[] byteArray = new byte[1024];
                int bytesCount;
                while ((bytesCount = fis.read(byteArray)) != -1) {
                    digest.update(byteArray, 0, bytesCount);
                }
            }
            byte[] bytes = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Adding 0x100 before converting keeps a leading zero: byte 0x0a becomes 0x10a,
                // "10a", and substring(1) gives "0a".
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
