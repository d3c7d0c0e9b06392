// Stands in for the native sync library `syncus` and the storage service behind it: camera upload (its folder, queue and runs).
package syncus;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.interfaces.NativeCallback;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account keeps under "camup" the camera folder's name (a folder of the Files root, made on demand) and the
 * queue of photos and videos the app added, each todo, done or err; the counters are the queue's. A run asks the
 * app through NativeApi.wormhole whether it may go on and where each file is, then copies the file into its folder.
 */
final class CameraUpload {
    static final String DEFAULT_NAME = "Camera Upload";

    /** The state whose running queue was told to stop; the next run starts afresh. */
    private static volatile State aborted;

    private CameraUpload() {
    }

    static JSONObject handle(String action, JSONObject req, NativeCallback cb) throws Exception {
        JSONObject ok = new JSONObject().put("errcode", 0);
        State s = Engine.state();
        if (action.equals("getCameraUpload")) { // answered before init too, and often
            JSONObject a = s == null ? null : s.account(), c = a == null ? null : a.optJSONObject("camup");
            return ok.put("cameraupName", c == null ? DEFAULT_NAME : c.optString("name", DEFAULT_NAME));
        }
        if (s == null) throw new Engine.Fail(ErrCode.E_FAILINIT, "init has not run");
        Tree t = new Tree(s);
        switch (action) {
            case "setCameraUpload":
                synchronized (s) {
                    cam(t.account).put("name", req.getString("label"));
                    s.save();
                }
                return ok.put("camuploadid", folder(t));
            case "CamUploadid": case "SecondaryCamUploadid":
                return ok.put("camuploadid", folder(t));
            case "updateCamUpload":
                folder(t);
                send(cb, new JSONObject(ok.toString()).put("status", "end"));
                return ok;
            case "upstreamwait": // userinfoset: the organize-by-month flag getCfg reports
                synchronized (s) {
                    t.account.put("organizeCamera", req.getJSONObject("cmdin").getInt("organizecamera"));
                    s.save();
                }
                return ok.put("output", new JSONObject());
            case "autoUploadAddToQueue":
                synchronized (s) {
                    JSONArray q = queue(t.account);
                    for (int i = q.length() - 1; i >= 0; i--) {
                        if (q.getJSONObject(i).getString("fileid").equals(req.getString("fileid"))) q.remove(i);
                    }
                    q.put(new JSONObject().put("fileid", req.getString("fileid")).put("name", req.getString("name"))
                            .put("dateadded", Long.parseLong(req.getString("dateadded"))).put("uploadtoid", req.getLong("uploadtoid")).put("state", "todo"));
                    s.save();
                }
                return ok;
            case "autoUploadProcessQueue":
                run(t, cb);
                return ok;
            case "autoUploadPurgeDone": case "autoUploadStop": case "purgeIOBatch": {
                // drops the done jobs; autoUploadStop mode 1 all jobs, mode 2 and the batch purge the pending ones
                String drop = action.equals("autoUploadPurgeDone") ? "done" : req.optInt("mode") == 1 ? null : "todo";
                synchronized (s) {
                    JSONArray q = queue(t.account);
                    for (int i = q.length() - 1; i >= 0; i--) {
                        if (drop == null || q.getJSONObject(i).getString("state").equals(drop)) q.remove(i);
                    }
                    s.save();
                }
                return ok;
            }
            case "autoUploadStatus":
                return counts(t, ok);
            case "abortBGDownload":
                aborted = s;
                return ok;
            default: // resumeBGDownload
                aborted = null;
                return ok;
        }
    }

    /** Uploads the queue's pending files, one by one, while the app lets it go on and nobody stops it. */
    private static void run(Tree t, NativeCallback cb) throws Exception {
        State s = t.st;
        if (aborted == s) aborted = null;
        for (JSONObject job; (job = next(t)) != null && aborted != s; ) {
            // no engine lock is held while asking the app: its wormhole waits for NativeApi's lock
            if (ask(new JSONObject().put("action", "autoUploadCanProceed")).optInt("continue") == 0) break;
            JSONObject r = ask(new JSONObject().put("action", "autoUploadResolve").put("fileid", job.getString("fileid")));
            File src = new File(r.optString("path"));
            if (r.optInt("errcode") != 0 || !src.isFile()) {
                mark(t, job, "err");
                continue;
            }
            if (send(cb, progress(t, r, src.length(), 0)) != 0) break;
            try {
                synchronized (s) {
                    File dir = t.file(job.getLong("uploadtoid")), to = new File(dir, job.getString("name"));
                    String base = to.getName().replaceFirst("\\.[^.]*$", ""), ext = to.getName().substring(base.length());
                    for (int n = 1; to.exists(); n++) to = new File(dir, base + " (" + n + ")" + ext);
                    Files.copy(src.toPath(), to.toPath());
                    to.setLastModified(job.getLong("dateadded") * 1000);
                    t.id(to);
                }
            } catch (Engine.Fail gone) { // the target folder is no more
                mark(t, job, "err");
                continue;
            }
            mark(t, job, "done");
            if (send(cb, progress(t, r, src.length(), src.length())) != 0) break;
        }
        send(cb, counts(t, new JSONObject().put("status", "end")));
    }

    private static JSONObject cam(JSONObject account) throws Exception {
        JSONObject c = account.optJSONObject("camup");
        if (c == null) account.put("camup", c = new JSONObject().put("queue", new JSONArray()));
        return c;
    }

    private static JSONArray queue(JSONObject account) throws Exception {
        return cam(account).getJSONArray("queue");
    }

    /** The sync id of the camera folder, made if missing. */
    private static long folder(Tree t) throws Exception {
        synchronized (t.st) {
            File d = new File(t.base, "Files/" + cam(t.account).optString("name", DEFAULT_NAME));
            if (!d.isDirectory() && !d.mkdirs()) throw new Engine.Fail(ErrCode.E_CREATEFAIL, "cannot create " + d.getName());
            return t.id(d);
        }
    }

    private static JSONObject next(Tree t) throws Exception {
        synchronized (t.st) {
            JSONArray q = queue(t.account);
            for (int i = 0; i < q.length(); i++) {
                if (q.getJSONObject(i).getString("state").equals("todo")) return q.getJSONObject(i);
            }
            return null;
        }
    }

    private static void mark(Tree t, JSONObject job, String state) throws Exception {
        synchronized (t.st) {
            job.put("state", state);
            t.st.save();
        }
    }

    private static JSONObject counts(Tree t, JSONObject o) throws Exception {
        int todo = 0, done = 0, err = 0;
        synchronized (t.st) {
            JSONArray q = queue(t.account);
            for (int i = 0; i < q.length(); i++) {
                String st = q.getJSONObject(i).getString("state");
                if (st.equals("todo")) todo++; else if (st.equals("done")) done++; else err++;
            }
        }
        return o.put("batch_files_todo", todo).put("batch_files_done", done).put("batch_files_err", err);
    }

    private static JSONObject progress(Tree t, JSONObject resolved, long total, long got) throws Exception {
        return counts(t, new JSONObject().put("status", "inprog")).put("total_bytes", total).put("got_bytes", got)
                .put("thumbpath", resolved.optString("thumb1")).put("label", resolved.optString("label"));
    }

    private static JSONObject ask(JSONObject req) throws Exception {
        return new JSONObject(NativeApi.wormhole(req.toString()));
    }

    /** The callback's answer: non-zero asks to stop. */
    private static int send(NativeCallback cb, JSONObject msg) {
        return cb == null ? 0 : cb.progress(msg.toString());
    }
}
