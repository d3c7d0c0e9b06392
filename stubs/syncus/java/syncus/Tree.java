// Stands in for the native sync library `syncus` and the storage service behind it: the user's cloud files.
package syncus;

import com.dalvetec.mobileapp.ErrCode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provisioned account's files: a folder tree under cloud/&lt;userid&gt;/ whose entries keep stable sync ids
 * in ids.json. Folders and files are what the filesystem says; the ids are given on first sight.
 */
final class Tree {
    static final int WHERE_HAS_THUMB2_OR_IMG_EXT = 8, WHERE_DIR_ONLY = 16, WHERE_FILE_ONLY = 32;
    static final int ORDER_BY_DATE = 2, ORDER_DESCEND = 32768, ORDER_FOLDERS_FIRST = 131072;

    final State st;
    final JSONObject account;
    final File base;
    private final JSONObject ids;
    private final Map<String, Long> byPath = new HashMap<>();

    Tree(State st) throws Exception {
        this.st = st;
        account = st.account();
        if (account == null) throw new Engine.Fail(ErrCode.E_APP_PROV_USERNOTEXISTS, "no account provisioned");
        base = st.tree(account);
        ids = st.ids(account);
        synchronized (st) {
            for (Iterator<String> it = ids.keys(); it.hasNext(); ) {
                String id = it.next();
                byPath.put(ids.getString(id), Long.parseLong(id));
            }
        }
    }

    long rootId() throws JSONException { return account.getLong("rootsyncid"); }

    long vaultId() throws JSONException { return account.getLong("websyncid"); }

    /** The file or folder of a sync id that still exists. */
    File file(long syncid) throws Engine.Fail {
        String rel = ids.optString(String.valueOf(syncid), null);
        File f = rel == null ? null : new File(base, rel);
        if (f == null || !f.exists()) throw new Engine.Fail(ErrCode.E_FILENOTFOUND, "no item " + syncid);
        return f;
    }

    private String rel(File f) {
        return base.toPath().relativize(f.toPath()).toString();
    }

    /** The sync id of an existing file or folder, given now if it has none. */
    long id(File f) throws IOException, JSONException {
        String rel = rel(f);
        Long id = byPath.get(rel);
        if (id == null) {
            synchronized (st) { // another Tree may have named it since this one was made
                for (Iterator<String> it = ids.keys(); it.hasNext() && id == null; ) {
                    String k = it.next();
                    if (rel.equals(ids.getString(k))) id = Long.parseLong(k);
                }
                if (id == null) {
                    id = st.newId();
                    ids.put(String.valueOf(id), rel);
                    save();
                }
            }
            byPath.put(rel, id);
        }
        return id;
    }

    void save() throws IOException, JSONException {
        synchronized (st) {
            State.write(new File(base, "ids.json"), ids);
            st.save();
        }
    }

    /** 0 for the two roots. */
    long pid(File f) throws IOException, JSONException {
        File parent = f.getParentFile();
        return parent.equals(base) ? 0 : id(parent);
    }

    /** The top-level folder (Files or Vault root) that holds the item. */
    long ancestor(long syncid) throws Exception {
        String rel = rel(file(syncid));
        int slash = rel.indexOf('/');
        return id(new File(base, slash < 0 ? rel : rel.substring(0, slash)));
    }

    /** The WebPath row of an item. */
    JSONObject row(File f) throws IOException, JSONException {
        boolean img = Media.isImage(f);
        Shares.Member share = Shares.at(this, f);
        boolean shareRoot = share != null && share.root.equals(rel(f));
        return new JSONObject().put("name", f.getName()).put("thumb1FileUrl", img ? Media.thumbPath(this, f, 1) : "")
                .put("thumb2FileUrl", img ? Media.thumbPath(this, f, 2) : "")
                .put("active", 1).put("blobType", img ? Media.THUMB1 | Media.THUMB2 : 0)
                .put("syncType", (f.isDirectory() ? 1 : 0) | (share == null ? 0 : shareRoot ? 16 | 128 : 16))
                .put("date", f.lastModified() / 1000).put("syncPid", pid(f)).put("size", f.isDirectory() ? 0 : f.length())
                .put("syncId", id(f)).put("offline", 0).put("tagdata", tag(id(f)))
                .put("isShareRoot", shareRoot).put("isReadOnly", share != null && !share.canEdit())
                .put("isPublink", account.optJSONObject("links") != null
                        && account.getJSONObject("links").has(String.valueOf(id(f))));
    }

    /** Non-empty for a starred item: the account keeps its stars under "tags". */
    String tag(long id) {
        JSONObject t = account.optJSONObject("tags");
        return t != null && t.has(String.valueOf(id)) ? "starred" : "";
    }

    /** Moves or renames an item on disk; it and everything under it keep their sync ids. */
    void move(File f, File to) throws Exception {
        String from = rel(f);
        if (!f.renameTo(to)) throw new Engine.Fail(ErrCode.E_APP_CF_MOVEFAILED, "cannot move " + from);
        repath(from, rel(to));
    }

    /** Deletes an item and all it holds; their sync ids are retired. */
    void delete(File f) throws Exception {
        try (java.util.stream.Stream<java.nio.file.Path> s = java.nio.file.Files.walk(f.toPath())) {
            s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
        repath(rel(f), null);
    }

    /** Points the ids at and under path from to path to (null: forgets them). */
    private void repath(String from, String to) throws IOException, JSONException {
        synchronized (st) {
            List<String> all = new ArrayList<>();
            for (Iterator<String> it = ids.keys(); it.hasNext(); ) all.add(it.next());
            for (String id : all) {
                String p = ids.getString(id);
                if (!p.equals(from) && !p.startsWith(from + "/")) continue;
                byPath.remove(p);
                if (to == null) {
                    ids.remove(id);
                } else {
                    ids.put(id, to + p.substring(from.length()));
                    byPath.put(to + p.substring(from.length()), Long.parseLong(id));
                }
            }
            save();
        }
    }

    /** A folder's items, filtered and sorted by the listing flags. */
    List<File> list(long pid, long where, long order) throws Engine.Fail {
        File[] all = file(pid).listFiles();
        List<File> items = new ArrayList<>();
        for (File f : all == null ? new File[0] : all) {
            if ((where & WHERE_DIR_ONLY) != 0 && !f.isDirectory()) continue;
            if ((where & WHERE_FILE_ONLY) != 0 && f.isDirectory()) continue;
            if ((where & WHERE_HAS_THUMB2_OR_IMG_EXT) != 0 && !Media.isImage(f)) continue;
            items.add(f);
        }
        Comparator<File> by = (order & ORDER_BY_DATE) != 0 ? Comparator.comparingLong(File::lastModified)
                : Comparator.comparing(f -> f.getName().toLowerCase());
        if ((order & ORDER_DESCEND) != 0) by = by.reversed();
        if ((order & ORDER_FOLDERS_FIRST) != 0) by = Comparator.comparing((File f) -> !f.isDirectory()).thenComparing(by);
        items.sort(by);
        return items;
    }
}
