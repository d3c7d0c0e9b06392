// Stands in for the native sync library `syncus` and the storage service behind it: the account's public links.
package syncus;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.interfaces.NativeCallback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The provisioned account's links, kept in its account record under "links" (sync id to link), in the
 * fields that LinkItem reads. Every upstream reply is start, then end {errcode 0, cmdout {success 1, ...}}.
 */
final class Links {
    /** Links a free-plan account may keep; paid plans have no limit. */
    static final int FREE_LINKLIMIT = 5;
    private static final String[] OPTIONS = {"___label", "download_limit", "previewonly", "email_notification",
            "exp_servtime", "upload", "compat"};

    private Links() {
    }

    /** createPublink: a link for the item (its existing one if it has one), labelled with the item's name. */
    static JSONObject create(State s, JSONObject req, NativeCallback cb) throws Exception {
        Tree t = new Tree(s);
        long syncid = req.getLong("syncid");
        File f = t.file(syncid);
        send(cb, new JSONObject().put("status", "start"));
        JSONObject link;
        synchronized (s) {
            JSONObject links = links(t.account);
            link = links.optJSONObject(String.valueOf(syncid));
            if (link == null) {
                if (t.account.optInt("planid", Engine.FREE_PLANID) <= 1 && links.length() >= FREE_LINKLIMIT) {
                    throw new Engine.Fail(ErrCode.E_HITLINKLIMIT, "the free plan keeps at most " + FREE_LINKLIMIT + " links");
                }
                String label = new String(Base64.getMimeDecoder().decode(req.getString("label")), StandardCharsets.UTF_8);
                link = new JSONObject().put("cachekey", State.hex(State.bytes(8))).put("___enc_key", State.hex(State.bytes(16)))
                        .put("___label", label).put("___password", "").put("type", f.isDirectory() ? "dir" : "file")
                        .put("share_id", s.newId()).put("sync_id", syncid).put("compat", req.optInt("compat"))
                        .put("is_app_link", 0).put("email_notification", 0).put("previewonly", 0).put("is_suspended", 0)
                        .put("upload", 0).put("download_count", 0).put("download_limit", 0).put("exp_servtime", 0)
                        .put("usertime", System.currentTimeMillis());
                links.put(String.valueOf(syncid), link);
                s.save();
            }
        }
        int total = count(f);
        for (int done = 1; done <= total; done++) {
            send(cb, new JSONObject().put("status", "inprog").put("done", done).put("total", total));
        }
        send(cb, end(new JSONObject(link.toString())));
        return ok();
    }

    /** upstreamAPI: the link commands by cmdname, on cmdin. */
    static JSONObject upstream(State s, JSONObject req, NativeCallback cb) throws Exception {
        Tree t = new Tree(s);
        JSONObject in = req.optJSONObject("cmdin");
        String cmd = req.getString("cmdname");
        JSONObject out = new JSONObject();
        send(cb, new JSONObject().put("status", "start"));
        synchronized (s) {
            JSONObject links = links(t.account);
            switch (cmd) {
                case "linklist": {
                    JSONArray rows = new JSONArray();
                    for (Iterator<String> it = links.keys(); it.hasNext(); ) {
                        JSONObject link = links.getJSONObject(it.next());
                        File f;
                        try {
                            f = t.file(link.getLong("sync_id"));
                        } catch (Engine.Fail gone) {
                            continue;
                        }
                        rows.put(new JSONObject(link.toString()).put("link_cachekey", link.getString("cachekey"))
                                .put("___enc_name", f.getName()).put("pid", t.pid(f)).put("size", f.isDirectory() ? 0 : f.length())
                                .put("date", f.lastModified()));
                    }
                    out.put("linklist", rows);
                    break;
                }
                case "linkget":
                    out = new JSONObject(get(links, in).toString());
                    break;
                case "linkdelete":
                    get(links, in);
                    links.remove(String.valueOf(in.getLong("sync_id")));
                    break;
                case "linksetpassword":
                    get(links, in).put("___password", in.optString("___password"));
                    break;
                case "linksetoptions": {
                    JSONObject link = get(links, in);
                    for (String k : OPTIONS) {
                        if (!in.has(k)) continue;
                        link.put(k, k.equals("___label") ? in.getString(k) : k.equals("exp_servtime") ? in.getLong(k) : in.getInt(k));
                    }
                    break;
                }
                case "userverifyemailresend":
                    Account.verifyEmailResend(t.account);
                    break;
                default:
                    throw new Engine.Fail(ErrCode.E_APP_MISC_UNKNOWNACTION, "unknown upstream command '" + cmd + "'");
            }
            s.save();
        }
        send(cb, end(out));
        return ok();
    }

    private static JSONObject links(JSONObject account) throws JSONException {
        if (!account.has("links")) account.put("links", new JSONObject());
        return account.getJSONObject("links");
    }

    private static JSONObject get(JSONObject links, JSONObject in) throws Exception {
        JSONObject link = in == null ? null : links.optJSONObject(in.optString("sync_id"));
        if (link == null) throw new Engine.Fail(ErrCode.E_AUTHLINKDELETED, "no link for this item");
        return link;
    }

    /** The items a link covers: the file, or the folder and everything under it. */
    private static int count(File f) {
        File[] all = f.listFiles();
        int n = 1;
        for (File c : all == null ? new File[0] : all) n += count(c);
        return n;
    }

    private static JSONObject end(JSONObject cmdout) throws JSONException {
        return ok().put("status", "end").put("cmdout", cmdout.put("success", 1));
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("errcode", 0);
    }

    private static void send(NativeCallback cb, JSONObject msg) {
        if (cb != null) cb.progress(msg.toString());
    }
}
