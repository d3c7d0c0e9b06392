// Stands in for the native sync library `syncus` and the storage service behind it: opening public links as a visitor.
package syncus;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.interfaces.NativeCallback;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A visitor's view of a link of any account, found by its cachekey: the folder listing (publink linkpathlist), the
 * password check of the listing (getPubLinkPathList: the link's key from its URL, or the password set on the link),
 * the data keys of files (publink pathdata), the "decryption" (a copy), and the download of a file at
 * /publink?cmd=download&amp;piece_id=&lt;cachekey&gt;-&lt;syncid&gt;, which counts the link's downloads.
 */
final class Publinks {
    private Publinks() {
    }

    static JSONObject handle(String action, State s, JSONObject req, NativeCallback cb) throws Exception {
        JSONObject ok = new JSONObject().put("errcode", 0);
        switch (action) {
            case "publink":
                try {
                    send(cb, new JSONObject().put("status", "start"));
                    JSONObject in = req.getJSONObject("cmdin");
                    String cmd = req.getString("cmdname");
                    JSONObject publink = cmd.equals("linkpathlist") ? list(s, in) : cmd.equals("pathdata") ? pathdata(s, in) : null;
                    if (publink == null) throw new Engine.Fail(ErrCode.E_APP_MISC_UNKNOWNACTION, "unknown publink command '" + cmd + "'");
                    send(cb, new JSONObject().put("status", "inprog").put("action", cmd).put("publink", publink));
                } catch (Engine.Fail f) {
                    send(cb, new JSONObject().put("status", "error").put("errcode", f.code).put("errdesc", f.getMessage()));
                    throw f;
                }
                send(cb, new JSONObject().put("status", "end").put("errcode", 0));
                return ok;
            case "getPubLinkPathList": {
                JSONObject out = new JSONObject(req.getString("response"));
                JSONObject link = find(s, out.optString("publink_id"))[1];
                String pw = req.optString("password"), set = link.optString("___password");
                if (pw.isEmpty()) throw new Engine.Fail(ErrCode.E_AUTHLINKPASSREQ, "this link needs its password");
                if (!pw.equals(link.getString("___enc_key")) && (set.isEmpty() || !pw.equals(set))) {
                    throw new Engine.Fail(ErrCode.E_AUTHLINKPASSERR, "wrong password for this link");
                }
                return ok.put("output", out);
            }
            default: { // publinkdecryptfile
                File out = new File(req.getString("outpath"));
                out.getParentFile().mkdirs();
                Files.copy(new File(req.getString("cryptedpath")).toPath(), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return ok;
            }
        }
    }

    /** linkpathlist: the link's folder (or sync_id, a folder under it) and its items by name; a file link lists itself. */
    private static JSONObject list(State s, JSONObject in) throws Exception {
        JSONObject[] al = find(s, in.getString("publink_id"));
        File root = file(s, al[0], al[1].getLong("sync_id"));
        File cwd = in.has("sync_id") ? inside(s, al, in.getLong("sync_id")) : root;
        File[] all = cwd.isDirectory() ? cwd.listFiles() : new File[] {cwd};
        Arrays.sort(all);
        JSONArray items = new JSONArray();
        for (File f : all) items.put(item(s, al, f));
        String template = Base64.getEncoder().encodeToString((Server.base().replace("127.0.0.1", "{127.0.0.1,localhost}")
                + "/publink?cmd=").getBytes(StandardCharsets.UTF_8));
        return new JSONObject().put("publink_id", al[1].getString("cachekey"))
                .put("servers", new JSONObject().put("downloadbaseurl", new JSONArray().put(template))
                        .put("uploadbaseurl", new JSONArray().put(template)))
                .put("cwd", item(s, al, cwd)).put("pathitems", items).put("sharekeyb64", al[1].optString("enc_share_key"))
                .put("upload", al[1].optInt("upload")).put("previewonly", al[1].optInt("previewonly"));
    }

    /** pathdata: the data key of each file asked for, and the link's share key. */
    private static JSONObject pathdata(State s, JSONObject in) throws Exception {
        JSONArray items = in.getJSONArray("pathitems");
        JSONObject datakeys = new JSONObject(), sharekeys = new JSONObject();
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            JSONObject[] al = find(s, it.getString("link_cachekey"));
            if (!inside(s, al, it.getLong("sync_id")).isFile()) throw new Engine.Fail(ErrCode.E_FILENOTFOUND, "not a file");
            datakeys.put(it.getString("sync_id"), new JSONObject().put("enc_data_key", al[1].getString("___enc_key")));
            sharekeys.put(al[1].getString("share_id"), al[1].optString("enc_share_key"));
        }
        return new JSONObject().put("datakeys", datakeys).put("sharekeys", sharekeys);
    }

    /** The PublinkItem row of a file or folder of the link. */
    private static JSONObject item(State s, JSONObject[] al, File f) throws Exception {
        long id = id(s, al[0], f);
        return new JSONObject().put("id", id).put("sync_id", id).put("pid", id(s, al[0], f.getParentFile()))
                .put("size", f.isFile() ? f.length() : 0).put("enc_piece_bytes", f.isFile() ? f.length() : 0)
                .put("filename", f.getName()).put("usertime", f.lastModified()).put("date", f.lastModified() / 1000)
                .put("userid", al[0].getLong("userid")).put("share_id", al[1].getLong("share_id")).put("blob_id", f.isFile() ? id : 0)
                .put("type", f.isFile() ? "file" : "dir").put("is_publink", 1).put("cachekey", al[1].getString("cachekey") + "-" + id);
    }

    /** The owning account and the link with this cachekey. */
    private static JSONObject[] find(State s, String cachekey) throws Exception {
        synchronized (s) {
            for (Iterator<String> a = s.accounts().keys(); a.hasNext(); ) {
                JSONObject acct = s.accounts().getJSONObject(a.next()), links = acct.optJSONObject("links");
                for (Iterator<String> k = links == null ? null : links.keys(); k != null && k.hasNext(); ) {
                    JSONObject link = links.getJSONObject(k.next());
                    if (link.getString("cachekey").equals(cachekey)) return new JSONObject[] {acct, link};
                }
            }
        }
        throw new Engine.Fail(ErrCode.E_AUTHLINKDELETED, "no link " + cachekey);
    }

    private static File file(State s, JSONObject acct, long id) throws Exception {
        String rel = s.ids(acct).optString(String.valueOf(id), null);
        File f = rel == null ? null : new File(s.tree(acct), rel);
        if (f == null || !f.exists()) throw new Engine.Fail(ErrCode.E_FILENOTFOUND, "no item " + id);
        return f;
    }

    /** An item of the link: its own item or one under its folder. */
    private static File inside(State s, JSONObject[] al, long id) throws Exception {
        File f = file(s, al[0], id), root = file(s, al[0], al[1].getLong("sync_id"));
        if (!f.equals(root) && !f.getPath().startsWith(root.getPath() + File.separator)) {
            throw new Engine.Fail(ErrCode.E_AUTHFORBIDDEN, "item " + id + " is not in this link");
        }
        return f;
    }

    /** The account's sync id of a file, given now if it has none (as Tree gives ids on first sight). */
    private static long id(State s, JSONObject acct, File f) throws Exception {
        String rel = s.tree(acct).toPath().relativize(f.toPath()).toString();
        synchronized (s) {
            JSONObject ids = s.ids(acct);
            for (Iterator<String> it = ids.keys(); it.hasNext(); ) {
                String k = it.next();
                if (rel.equals(ids.getString(k))) return Long.parseLong(k);
            }
            long id = s.newId();
            ids.put(String.valueOf(id), rel);
            State.write(new File(s.tree(acct), "ids.json"), ids);
            s.save();
            return id;
        }
    }

    /** GET /publink?cmd=download&amp;piece_id=&lt;cachekey&gt;-&lt;syncid&gt;&amp;length=n: the file's bytes. */
    static void serve(HttpExchange ex) throws IOException {
        try {
            State s = Engine.state();
            Map<String, String> q = Server.form(ex.getRequestURI().getRawQuery());
            String piece = q.getOrDefault("piece_id", "");
            int dash = piece.lastIndexOf('-');
            JSONObject[] al = find(s, piece.substring(0, Math.max(0, dash)));
            File f = inside(s, al, Long.parseLong(piece.substring(dash + 1)));
            if (!"download".equals(q.get("cmd")) || !f.isFile() || f.length() != Long.parseLong(q.getOrDefault("length", "-1"))) {
                reply(ex, 400, "bad request".getBytes(StandardCharsets.UTF_8));
                return;
            }
            byte[] b = Files.readAllBytes(f.toPath());
            synchronized (s) {
                al[1].put("download_count", al[1].optInt("download_count") + 1);
                s.save();
            }
            reply(ex, 200, b);
        } catch (Exception e) {
            reply(ex, 404, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, byte[] b) throws IOException {
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    private static void send(NativeCallback cb, JSONObject msg) {
        if (cb != null) cb.progress(msg.toString());
    }
}
