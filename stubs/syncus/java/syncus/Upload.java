// Stands in for the native sync library `syncus` and the storage service behind it: uploads.
package syncus;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.interfaces.NativeCallback;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads. uploadNow stores a local file at once. The chunked path cuts a file into payload files of CHUNK bytes
 * (multichunkUploadinfo), each a JSON line (pid, label, part, parts) and that part's bytes, which the app POSTs to
 * /upload in order: each reply but the last names the upload in x-cachekey for the next part, and the last part
 * (sent to the put url) creates or overwrites the file. Only an active account may upload.
 */
final class Upload {
    static final int CHUNK = 4 << 20, BLOCK = 64 << 10, REDO_CHUNKS = 600;

    /** The bytes of the chunked uploads under way, by the x-cachekey of their last reply. */
    private static final Map<String, ByteArrayOutputStream> PENDING = new ConcurrentHashMap<>();
    private static volatile boolean abort;

    private Upload() {
    }

    /** uploadNow (spawned: start, inprog with got/total bytes, end with the new file's syncid) and abortUploadNow. */
    static JSONObject handle(String action, Tree t, JSONObject req, NativeCallback cb) throws Exception {
        if (action.equals("abortUploadNow")) {
            abort = true;
            return new JSONObject().put("errcode", 0);
        }
        abort = false;
        File in = new File(req.getString("path"));
        long total = in.length(), got = 0;
        cb.progress(new JSONObject().put("status", "start").toString());
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream s = Files.newInputStream(in.toPath())) {
            byte[] b = new byte[BLOCK];
            for (int n; (n = s.read(b)) > 0; ) {
                data.write(b, 0, n);
                got += n;
                if (cb.progress(new JSONObject().put("status", "inprog").put("got_bytes", got).put("total_bytes", total).toString()) != 0 || abort) {
                    throw new Engine.Fail(ErrCode.E_ABORTEDCALLBACK, "upload aborted");
                }
            }
        }
        long id = store(t, req.getLong("pid"), req.getString("label"), data.toByteArray());
        cb.progress(new JSONObject().put("status", "end").put("errcode", 0).put("syncid", id).toString());
        return new JSONObject().put("errcode", 0);
    }

    /** multichunkUploadinfo: the payload files at payloadpath, payloadpath-1, payloadpath-2… */
    static JSONObject payloads(JSONObject req) throws Exception {
        byte[] data = Files.readAllBytes(new File(req.getString("oripath")).toPath());
        int parts = Math.max(1, (data.length + CHUNK - 1) / CHUNK);
        JSONArray list = new JSONArray();
        for (int i = 0; i < parts; i++) {
            File payload = new File(req.getString("payloadpath") + (i == 0 ? "" : "-" + i));
            payload.getParentFile().mkdirs();
            try (OutputStream o = Files.newOutputStream(payload.toPath())) {
                o.write((new JSONObject().put("pid", req.getLong("pid")).put("label", req.getString("label"))
                        .put("part", i).put("parts", parts) + "\n").getBytes(StandardCharsets.UTF_8));
                o.write(data, i * CHUNK, Math.min(CHUNK, data.length - i * CHUNK));
            }
            list.put(new JSONObject().put("path", payload.getPath()).put("dedupcachekey", ""));
        }
        return new JSONObject().put("errcode", 0).put("uploadurl", Server.base() + "/upload").put("payloadpath", list);
    }

    /** POST /upload of one payload file; the JSON reply body (success, or error_code and for lost parts redochunks). */
    static byte[] receive(HttpExchange ex, Tree t, byte[] body) throws Exception {
        int nl = 0;
        while (body[nl] != '\n') nl++;
        JSONObject head = new JSONObject(new String(body, 0, nl, StandardCharsets.UTF_8)), reply = new JSONObject().put("success", 1);
        int part = head.getInt("part"), parts = head.getInt("parts");
        String key = ex.getRequestHeaders().getFirst("x-cachekey");
        ByteArrayOutputStream got = part == 0 ? new ByteArrayOutputStream() : key == null ? null : PENDING.remove(key);
        if (got == null) { // the earlier parts are not here: the app starts the upload again
            JSONArray redo = new JSONArray();
            for (int i = 0; i < part; i++) redo.put(i);
            return new JSONObject().put("success", 0).put("error_code", REDO_CHUNKS).put("redochunks", redo).toString().getBytes(StandardCharsets.UTF_8);
        }
        got.write(body, nl + 1, body.length - nl - 1);
        if (part + 1 < parts) {
            key = State.hex(State.bytes(16));
            PENDING.put(key, got);
            ex.getResponseHeaders().set("x-cachekey", key);
        } else {
            try {
                reply.put("syncid", store(t, head.getLong("pid"), head.getString("label"), got.toByteArray()));
            } catch (Engine.Fail f) {
                reply = new JSONObject().put("success", 0).put("error_code", f.code).put("error", f.getMessage());
            }
        }
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** Creates or overwrites the file label in folder pid; returns its syncid. */
    private static long store(Tree t, long pid, String label, byte[] data) throws Exception {
        if (t.account.getInt("status") != 1) throw new Engine.Fail(ErrCode.E_NET_API_USERNOTACTIVE, "the account is not active");
        if (label.isEmpty()) throw new Engine.Fail(ErrCode.E_APP_MISC_BADNAME, "a file needs a name");
        File f = new File(t.file(pid), label);
        Files.write(f.toPath(), data);
        Events.record(t, "path-add", f);
        return t.id(f);
    }
}
