// Stands in for the native sync library `syncus` and the storage service behind it: the event log and the name search.
package syncus;

import com.dalvetec.mobileapp.interfaces.NativeCallback;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account's event log, kept oldest first in its account record under "events", each entry in the form that the
 * app's Event reads (_id, eventtype, hist_id, items with pathitems); the file operations append to it. getevents
 * reads it newest first, a page older than lt_servtime at a time, or one event's items from slice_offset;
 * eventGetThumb makes the thumbnails of its images; searchFileName matches names over the tree as SQL LIKE would.
 */
final class Events {
    static final int PAGE = 25;

    private Events() {
    }

    static JSONObject handle(String action, Tree t, JSONObject req, NativeCallback cb) throws Exception {
        JSONObject ok = new JSONObject().put("errcode", 0);
        switch (action) {
            case "getevents": {
                JSONObject in = req.optJSONObject("cmdin") == null ? new JSONObject() : req.getJSONObject("cmdin");
                JSONArray out = new JSONArray();
                synchronized (t.st) {
                    JSONArray log = log(t);
                    for (int i = log.length() - 1; i >= 0 && out.length() < PAGE; i--) {
                        JSONObject e = log.getJSONObject(i);
                        if (in.has("_id") ? !e.getString("_id").equals(in.getString("_id")) : servtime(e) >= in.optLong("lt_servtime", Long.MAX_VALUE)) continue;
                        if (in.has("_id")) e = slice(new JSONObject(e.toString()), in.optInt("slice_offset"));
                        out.put(e);
                    }
                    send(cb, new JSONObject().put("status", "inprog").put("eventslist", new JSONObject(ok.toString()).put("events", out)));
                }
                send(cb, new JSONObject(ok.toString()).put("status", "end"));
                return ok;
            }
            case "eventGetThumb": {
                JSONArray want = req.getJSONArray("listofsyncid"), got = new JSONArray();
                for (int i = 0; i < want.length(); i++) {
                    File f;
                    try {
                        f = t.file(want.getJSONObject(i).getLong("syncid"));
                    } catch (Engine.Fail gone) {
                        continue;
                    }
                    if (!Media.isImage(f)) continue;
                    File thumb = new File(Media.thumbPath(t, f, 1));
                    if (!thumb.exists()) {
                        thumb.getParentFile().mkdirs();
                        Files.write(thumb.toPath(), Media.thumbnail(f, 180));
                    }
                    got.put(new JSONObject().put("syncid", t.id(f)).put("thumbpath", thumb.getPath()));
                }
                send(cb, new JSONObject().put("status", "inprog").put("eventGetThumb", new JSONObject().put("idthumbarray", got)));
                send(cb, new JSONObject(ok.toString()).put("status", "end"));
                return ok.put("idthumbarray", got);
            }
            default: { // searchFileName: the keyword comes LIKE-escaped (\\, \%, \_)
                String kw = unescape(req.getString("keyword")).toLowerCase(Locale.ROOT);
                List<File> hits = new ArrayList<>();
                for (File root : new File[] {t.file(t.rootId()), t.file(t.vaultId())}) {
                    try (Stream<Path> s = Files.walk(root.toPath())) {
                        s.skip(1).map(Path::toFile).filter(f -> f.getName().toLowerCase(Locale.ROOT).contains(kw)).forEach(hits::add);
                    }
                }
                hits.sort(Comparator.comparing(f -> f.getName().toLowerCase(Locale.ROOT)));
                JSONArray range = new JSONArray();
                for (File f : hits) range.put(t.row(f));
                return ok.put("range", range);
            }
        }
    }

    /** Appends an event of the type (path-add, path-rename, path-move, path-deleted, path-share) for one existing item. */
    static void record(Tree t, String type, File f) throws Exception {
        record(t, type, List.of(f));
    }

    /** Appends one event for the items of an infolist ({syncid}) that still exist. */
    static void record(Tree t, String type, JSONArray infolist) throws Exception {
        List<File> items = new ArrayList<>();
        for (int i = 0; i < infolist.length(); i++) items.add(t.file(infolist.getJSONObject(i).getLong("syncid")));
        record(t, type, items);
    }

    private static void record(Tree t, String type, List<File> items) throws Exception {
        synchronized (t.st) {
            JSONArray log = log(t), paths = new JSONArray();
            // the servtimes order the log and page it, so no two are equal
            long now = Math.max(System.currentTimeMillis(), log.length() == 0 ? 0 : servtime(log.getJSONObject(log.length() - 1)) + 1);
            for (File f : items) {
                paths.put(new JSONObject().put("active", 1).put("blob_id", f.isFile() ? t.id(f) : 0).put("___enc_meta_name", f.getName())
                        .put("event_device_id", t.st.deviceid()).put("servtime", now).put("share_id", 0)
                        .put("size", f.isFile() ? f.length() : 0).put("sync_id", t.id(f)).put("sync_pid", t.pid(f)));
            }
            long histid = t.st.newId();
            log.put(new JSONObject().put("_id", String.valueOf(histid)).put("eventtype", type).put("hist_id", histid)
                    .put("items", new JSONObject().put("___event_display_name", t.account.getString("email"))
                            .put("event_user_id", String.valueOf(t.account.getLong("userid")))
                            .put("invault", t.ancestor(t.id(items.get(0))) == t.vaultId() ? 1 : 0).put("___label", "")
                            .put("pathitems_count", items.size()).put("pathitems", paths)));
            t.st.save();
        }
    }

    private static JSONArray log(Tree t) throws Exception {
        if (!t.account.has("events")) t.account.put("events", new JSONArray());
        return t.account.getJSONArray("events");
    }

    private static long servtime(JSONObject e) throws Exception {
        return e.getJSONObject("items").getJSONArray("pathitems").getJSONObject(0).getLong("servtime");
    }

    /** The event with its items from offset on, a page of them. */
    private static JSONObject slice(JSONObject e, int offset) throws Exception {
        JSONArray all = e.getJSONObject("items").getJSONArray("pathitems"), page = new JSONArray();
        for (int i = offset; i < all.length() && i < offset + PAGE; i++) page.put(all.get(i));
        e.getJSONObject("items").put("pathitems", page);
        return e;
    }

    private static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) b.append(s.charAt(i) == '\\' && i + 1 < s.length() ? s.charAt(++i) : s.charAt(i));
        return b.toString();
    }

    private static void send(NativeCallback cb, JSONObject msg) {
        if (cb != null) cb.progress(msg.toString());
    }
}
