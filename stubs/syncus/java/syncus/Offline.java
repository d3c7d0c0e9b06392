// Stands in for the native sync library `syncus` and the storage service behind it: the table of files kept offline.
package syncus;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.interfaces.NativeCallback;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's offline table ("offline" in its state: sync id to path of the local copy, the server version it
 * was taken from, the digest of the copy as written, active once inserted). A copy lives at
 * &lt;offlinedir&gt;/offline/&lt;syncid&gt;/&lt;name&gt;, the path getofflinefile gives too.
 */
final class Offline {
    private Offline() {
    }

    static JSONObject handle(String action, JSONObject req, NativeCallback cb) throws Exception {
        JSONObject ok = new JSONObject().put("errcode", 0);
        State st = Engine.state();
        if (st == null || st.account() == null) { // before init or sign-in nothing is offline
            if (action.equals("getOfflines")) return ok.put("offlinefiles", new JSONArray());
            if (action.startsWith("get")) return ok.put("range", new JSONArray());
            if (st == null) throw new Engine.Fail(ErrCode.E_FAILINIT, "init has not run");
        }
        Tree t = new Tree(st);
        synchronized (st) {
            JSONObject tab = t.account.optJSONObject("offline");
            if (tab == null) t.account.put("offline", tab = new JSONObject());
            String key = String.valueOf(req.optLong("syncid"));
            JSONObject e = tab.optJSONObject(key);
            JSONArray list = new JSONArray();
            switch (action) {
                case "createOfflinePath": {
                    File f = t.file(req.getLong("syncid")), p = copyPath(t, f);
                    p.getParentFile().mkdirs();
                    tab.put(key, snap(t, f, new JSONObject().put("path", p.getPath()).put("active", e == null ? 0 : e.optInt("active"))));
                    st.save();
                    return ok.put("offlinepath", p.getPath());
                }
                case "offlineFileSetMtime": { // the copy takes the server file's time
                    File f = t.file(req.getLong("syncid"));
                    if (e == null) tab.put(key, e = snap(t, f, new JSONObject()));
                    e.put("path", req.getString("filepath"));
                    new File(req.getString("filepath")).setLastModified(f.lastModified());
                    st.save();
                    return ok;
                }
                case "recordOfflineDigest":
                    for (String k : keys(tab)) {
                        if (tab.getJSONObject(k).optString("path").equals(req.getString("offlinepath"))) {
                            tab.getJSONObject(k).put("digest", digest(new File(req.getString("offlinepath"))));
                        }
                    }
                    st.save();
                    return ok;
                case "insertoffline": {
                    if (e == null) {
                        File f = t.file(req.getLong("syncid")), p = copyPath(t, f);
                        tab.put(key, e = snap(t, f, new JSONObject().put("path", p.getPath())));
                        if (p.isFile()) e.put("digest", digest(p));
                    }
                    e.put("active", 1);
                    st.save();
                    return ok;
                }
                case "removeoffline":
                    if (e != null) remove(tab, key);
                    st.save();
                    return ok;
                case "setallofflineInactive": case "clearallofflines":
                    for (String k : keys(tab)) remove(tab, k);
                    st.save();
                    if (action.equals("clearallofflines") && cb != null) cb.progress(new JSONObject(ok.toString()).put("status", "end").toString());
                    return ok;
                case "fileproviderIsLatest": { // 1 same bytes, -1 the copy was edited since written, 0 the server's is newer
                    File f = t.file(req.getLong("syncid")), local = new File(req.getString("filepath"));
                    String have = local.isFile() ? digest(local) : "";
                    if (have.equals(digest(f))) {
                        if (e != null) snap(t, f, e).put("digest", have);
                        st.save();
                        return ok.put("islatest", 1);
                    }
                    return ok.put("islatest", e != null && e.has("digest") && !have.isEmpty() && !have.equals(e.getString("digest")) ? -1 : 0);
                }
                case "getOfflines":
                    for (String k : keys(tab)) {
                        JSONObject o = tab.getJSONObject(k);
                        if (o.optInt("active") == 1) {
                            list.put(new JSONObject().put("name", o.getString("name")).put("path", o.getString("path")).put("isDir", 0)
                                    .put("date", o.getLong("mtime") / 1000).put("size", o.getLong("size")).put("syncid", Long.parseLong(k)));
                        }
                    }
                    return ok.put("offlinefiles", list);
                default: // getOutdatedOfflineFiles: the server's copy changed; getRemovedOfflineFiles: it is gone
                    for (String k : keys(tab)) {
                        JSONObject o = tab.getJSONObject(k);
                        File f = file(t, Long.parseLong(k));
                        if (o.optInt("active") != 1) continue;
                        if (action.equals("getRemovedOfflineFiles") && f == null) {
                            list.put(new JSONObject().put("name", o.getString("name")).put("thumb1FileUrl", "").put("thumb2FileUrl", "")
                                    .put("active", 0).put("blobType", 0).put("syncType", 0).put("date", o.getLong("mtime") / 1000)
                                    .put("syncPid", o.getLong("pid")).put("size", o.getLong("size")).put("syncId", Long.parseLong(k))
                                    .put("offline", 1).put("tagdata", ""));
                        } else if (action.equals("getOutdatedOfflineFiles") && f != null
                                && (f.lastModified() != o.getLong("mtime") || f.length() != o.getLong("size"))) {
                            list.put(t.row(f));
                        }
                    }
                    return ok.put("range", list);
            }
        }
    }

    /** Records the server version of f (parent, name, time, size) in entry o. */
    private static JSONObject snap(Tree t, File f, JSONObject o) throws Exception {
        return o.put("pid", t.pid(f)).put("name", f.getName()).put("mtime", f.lastModified()).put("size", f.length());
    }

    /** Drops the entry and its local copy (and the copy's folder once empty). */
    private static void remove(JSONObject tab, String key) {
        File p = new File(((JSONObject) tab.remove(key)).optString("path"));
        if (p.getPath().isEmpty()) return;
        p.delete();
        String[] left = p.getParentFile().list();
        if (left != null && left.length == 0) p.getParentFile().delete();
    }

    private static File file(Tree t, long id) {
        try {
            return t.file(id);
        } catch (Engine.Fail e) {
            return null;
        }
    }

    private static String digest(File f) throws Exception {
        return State.hex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(f.toPath())));
    }

    private static List<String> keys(JSONObject o) {
        List<String> k = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) k.add(it.next());
        return k;
    }

    /** Where the device keeps the offline copy of an item: &lt;offlinedir&gt;/offline/&lt;syncid&gt;/&lt;name&gt;. */
    static File copyPath(Tree t, File f) throws Exception {
        return new File(t.st.offlinecache, "offline/" + t.id(f) + "/" + f.getName());
    }
}
