// Stands in for the native sync library `syncus` and the storage service behind it: file operations, listing changes, stars.
package syncus;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.interfaces.NativeCallback;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * mkdir, name checks, move/rename, copy, delete, folder dumps, stars, and the change counts of a folder's listing.
 * Its loopback server takes the POSTs of the folder copy, move and delete tasks (/copy, /rename, /delete), whose
 * payload is the info call's request.
 */
final class Ops {
    /** Per listing key, the item signatures it had when last asked. */
    private static final Map<String, Set<String>> SEEN = new ConcurrentHashMap<>();

    private Ops() {
    }

    static JSONObject handle(String action, Tree t, JSONObject req, NativeCallback cb) throws Exception {
        JSONObject ok = new JSONObject().put("errcode", 0);
        long pid = req.optLong("pid");
        switch (action) {
            case "refreshPaths": // the listings are read live: nothing to fetch
                return end(cb, ok);
            case "fileproviderRefreshPaths":
                return ok;
            case "refreshpathsCheckChange":
                return ok.put("change", changes(t, "check:" + pid, pid, 0) > 0 ? 1 : 0);
            case "updateView":
                return ok.put("status", "end").put("thumbchanges", 0).put("callagain", 0)
                        .put("numchanges", changes(t, "view:" + pid + ":" + req.optLong("whereflags"), pid, req.optLong("whereflags")));
            case "filenameexists": {
                String name = req.getString("label");
                File f = new File(t.file(pid), name);
                boolean e = valid(name) && f.exists();
                return ok.put("exists", e ? 1 : 0).put("syncid", e ? t.id(f) : 0);
            }
            case "mkdir": case "fileprovidermkdir": {
                long id;
                synchronized (t.st) {
                    File d = target(t.file(pid), req.getString("label").trim());
                    if (!d.mkdir()) throw new Engine.Fail(ErrCode.E_CREATEFAIL, "cannot create " + d.getName());
                    id = t.id(d);
                }
                return action.equals("mkdir") ? end(cb, ok.put("syncid", id)) : ok.put("syncid", id);
            }
            case "cloudfilesmove": case "movetoskipexistwait": { // pid 0: rename in place
                JSONArray l = req.getJSONArray("infolist");
                synchronized (t.st) {
                    for (int i = 0; i < l.length(); i++) {
                        File f = t.file(l.getJSONObject(i).getLong("syncid")), dir = pid == 0 ? f.getParentFile() : t.file(pid);
                        String name = l.getJSONObject(i).optString("label", "");
                        if (pid == 0 && name.isEmpty()) throw new Engine.Fail(ErrCode.E_APP_MISC_BADNAME, "a rename needs a name");
                        File to = new File(dir, name.isEmpty() ? f.getName() : name);
                        if (to.equals(f) || action.startsWith("moveto") && to.exists()) continue;
                        t.move(f, target(notInside(t, f, dir), to.getName()));
                    }
                    Events.record(t, pid == 0 ? "path-rename" : "path-move", l);
                }
                return ok;
            }
            case "copyto": {
                JSONArray l = req.getJSONArray("infolist");
                synchronized (t.st) {
                    for (int i = 0; i < l.length(); i++) {
                        File f = t.file(l.getJSONObject(i).getLong("syncid"));
                        String name = l.getJSONObject(i).optString("label", "");
                        copy(f, target(notInside(t, f, t.file(pid)), name.isEmpty() ? f.getName() : name));
                    }
                }
                return end(cb, ok);
            }
            case "batchdelete": case "newfileproviderdelete": case "multidelete": {
                JSONArray l = action.equals("multidelete") ? req.getJSONArray("infolist") : new JSONArray().put(req);
                synchronized (t.st) {
                    for (int i = 0; i < l.length(); i++) delete(t, t.file(l.getJSONObject(i).getLong("syncid")));
                }
                return action.equals("newfileproviderdelete") ? ok : end(cb, ok);
            }
            case "batchdumpdir": { // the folder and the folders under it; an unknown id fails, so no "out"
                File root = t.file(req.getLong("syncid"));
                JSONObject ids = new JSONObject();
                for (File d : walk(root)) {
                    if (d.isDirectory() || d.equals(root)) {
                        ids.put(String.valueOf(t.id(d)), new JSONObject().put("sync_id", t.id(d)).put("sync_pid", t.pid(d))
                                .put("synctype", d.isDirectory() ? 1 : 0));
                    }
                }
                return ok.put("out", new JSONObject().put("sync_ids", ids));
            }
            case "fileproviderCopyinfo": case "folderRenameInfo": case "fileproviderDeleteinfo": {
                t.file(req.getLong("syncid"));
                String op = action.equals("fileproviderCopyinfo") ? "copy" : action.equals("folderRenameInfo") ? "rename" : "delete";
                return ok.put(op + "url", Server.base() + "/" + op).put("payload", req.toString());
            }
            case "addtag": case "removetag": case "updatetags": {
                synchronized (t.st) {
                    JSONObject tags = t.account.optJSONObject("tags");
                    if (tags == null) t.account.put("tags", tags = new JSONObject());
                    String id = String.valueOf(req.getLong("syncid"));
                    if (action.equals("addtag")) tags.put(String.valueOf(t.id(t.file(req.getLong("syncid")))), 1);
                    else if (action.equals("removetag")) tags.remove(id);
                    else for (String k : keys(tags)) if (!exists(t, Long.parseLong(k))) tags.remove(k);
                    t.st.save();
                }
                return action.equals("updatetags") ? ok : ok.put("output", new JSONObject().put("success", 1));
            }
            case "gettagitems": {
                JSONObject tags = t.account.optJSONObject("tags");
                List<File> items = new ArrayList<>();
                for (String k : tags == null ? new ArrayList<String>() : keys(tags)) if (exists(t, Long.parseLong(k))) items.add(t.file(Long.parseLong(k)));
                items.sort(Comparator.comparing(f -> f.getName().toLowerCase()));
                JSONArray range = new JSONArray();
                for (File f : items) range.put(t.row(f));
                return ok.put("range", range);
            }
            default: { // upstreamwait: only getdirusage, a folder's file count and bytes
                if (!req.optString("cmdname").equals("getdirusage")) {
                    throw new Engine.Fail(ErrCode.E_APP_MISC_UNKNOWNACTION, "unknow cmdname '" + req.optString("cmdname") + "'");
                }
                long n = 0, bytes = 0;
                for (File f : walk(t.file(req.getJSONObject("cmdin").getLong("sync_pid")))) {
                    if (f.isFile()) { n++; bytes += f.length(); }
                }
                return ok.put("output", new JSONObject().put("file_count", n).put("bytes", bytes));
            }
        }
    }

    private static JSONObject end(NativeCallback cb, JSONObject msg) throws Exception {
        if (cb != null) cb.progress(new JSONObject(msg.toString()).put("status", "end").toString());
        return msg;
    }

    private static boolean valid(String name) {
        return !name.isEmpty() && !name.equals(".") && !name.equals("..") && !name.contains("/") && !name.contains("\\");
    }

    /** A new item named name in folder dir: a bad or taken name is E_APP_MISC_BADNAME, the code the dialogs test. */
    private static File target(File dir, String name) throws Engine.Fail {
        if (!dir.isDirectory()) throw new Engine.Fail(ErrCode.E_APP_MISC_NOTDIR, dir.getName() + " is not a folder");
        if (!valid(name)) throw new Engine.Fail(ErrCode.E_APP_MISC_BADNAME, "invalid name '" + name + "'");
        File f = new File(dir, name);
        if (f.exists()) throw new Engine.Fail(ErrCode.E_APP_MISC_BADNAME, "'" + name + "' already exists");
        return f;
    }

    /** dir, unless it is f itself or under it, or f is a root. */
    private static File notInside(Tree t, File f, File dir) throws Exception {
        if (t.pid(f) == 0 || dir.toPath().startsWith(f.toPath())) throw new Engine.Fail(ErrCode.E_ILLEGALMOVE, "cannot put " + f.getName() + " there");
        return dir;
    }

    private static void delete(Tree t, File f) throws Exception {
        if (t.pid(f) == 0) throw new Engine.Fail(ErrCode.E_ILLEGALMOVE, "a root folder cannot be deleted");
        Events.record(t, "path-deleted", f);
        t.delete(f);
    }

    private static void copy(File f, File to) throws IOException {
        Path src = f.toPath();
        for (File p : walk(f)) Files.copy(p.toPath(), to.toPath().resolve(src.relativize(p.toPath())), StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** The item and everything under it, parents first. */
    private static List<File> walk(File f) throws IOException {
        List<File> all = new ArrayList<>();
        try (Stream<Path> s = Files.walk(f.toPath())) {
            s.forEach(p -> all.add(p.toFile()));
        }
        return all;
    }

    private static List<String> keys(JSONObject o) {
        List<String> k = new ArrayList<>();
        for (Iterator<String> it = o.keys(); it.hasNext(); ) k.add(it.next());
        return k;
    }

    private static boolean exists(Tree t, long id) {
        try {
            t.file(id);
            return true;
        } catch (Engine.Fail e) {
            return false;
        }
    }

    /** How many item signatures of the listing came or went since the last ask under key (the first ask: all). */
    private static int changes(Tree t, String key, long pid, long where) throws Exception {
        Set<String> now = new HashSet<>();
        for (File f : t.list(pid, where, 0)) {
            now.add(t.id(f) + "/" + f.getName() + "/" + f.lastModified() + "/" + f.length() + "/" + t.tag(t.id(f)));
        }
        Set<String> was = SEEN.put(key, now), gone = new HashSet<>(was == null ? Set.of() : was);
        gone.removeAll(now);
        Set<String> added = new HashSet<>(now);
        if (was != null) added.removeAll(was);
        return added.size() + gone.size();
    }

    /** The folder copy (its files get new ids), move (its files keep theirs) and delete that the tasks POST. */
    static void serve(HttpExchange ex) throws IOException {
        JSONObject out;
        try {
            JSONObject p = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            State st = Engine.state();
            synchronized (st) {
                Tree t = new Tree(st);
                out = new JSONObject().put("success", 1);
                File f = t.file(p.getLong("syncid"));
                String op = ex.getRequestURI().getPath();
                if (op.equals("/delete")) {
                    delete(t, f);
                } else {
                    String name = p.optString("newlabel", "");
                    File to = target(op.equals("/rename") ? notInside(t, f, t.file(p.getLong("syncpid"))) : t.file(p.getLong("syncpid")),
                            name.isEmpty() ? f.getName() : name);
                    if (!to.mkdir()) throw new IOException("cannot create " + to);
                    for (File c : f.listFiles()) {
                        if (!c.isFile()) continue;
                        if (op.equals("/rename")) t.move(c, new File(to, c.getName()));
                        else Files.copy(c.toPath(), new File(to, c.getName()).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
                    }
                    Events.record(t, op.equals("/copy") ? "path-add" : to.getParent().equals(f.getParent()) ? "path-rename" : "path-move", to);
                    out.put("new_sync_id", t.id(to)).put("new_sync_pid", t.pid(to)).put("new_metaname", to.getName());
                }
            }
        } catch (Exception e) {
            out = new JSONObject();
            try {
                out.put("success", 0).put("error", String.valueOf(e.getMessage()));
            } catch (Exception ignored) {
                // a literal key and a string value cannot fail
            }
        }
        byte[] b = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }
}
