// Stands in for the native sync library `syncus` and the storage service behind it: shared folders between accounts.
package syncus;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.interfaces.NativeCallback;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shares live in state.json under "shares", by share id: the owner's folder (its sync id in the owner's tree), the
 * label and the people, each with an e-mail (an account or one to come), a status (Pending until accepted), the
 * permission keys granted, and once accepted the path of the member's folder: a link in the member's tree to the
 * owner's folder, so every member sees and changes the same files. Leaving or being removed drops the link; a member
 * whose share stops without the remote wipe keeps a copy.
 */
final class Shares {
    /** The NET_API error group: its codes are this base plus the server's API code (ErrCode.API(n)). */
    static final int API = ErrCode.E_NET_API_NOTFOUND - 404;
    /** Shares a free-plan account may own. */
    static final int FREE_OWNED_SHARES = 5;
    /** Status getCfg reports for an account moved to another region (Engine.setUserStatus). */
    static final int STATUS_MIGRATED = -6;
    static final String[] PERMS = {"perDOWNLOAD", "perUPLOAD", "perINVITE", "perSEEOTHERS"};

    private Shares() {
    }

    /** One account's membership of a share, with the path of the share's folder in its tree (null while pending). */
    static final class Member {
        final JSONObject share, person;
        final String root;

        Member(JSONObject share, JSONObject person, String root) {
            this.share = share;
            this.person = person;
            this.root = root;
        }

        boolean canEdit() throws JSONException {
            return person.getJSONObject("perms").has("perUPLOAD");
        }
    }

    static JSONObject handle(String action, State s, JSONObject req, NativeCallback cb) throws Exception {
        String cmd = action.equals("share") || action.equals("sharewait") || action.equals("upstreamwait") ? req.getString("cmdname") : action;
        JSONObject in = req.optJSONObject("cmdin");
        if (action.equals("share_get_invite_password")) {
            synchronized (s) {
                return ok().put("enc_password", invitePassword(share(s, req.getLong("share_id")), req.getString("user_pubkey")));
            }
        }
        if (!action.equals("share") && !action.equals("sharecreate") && !action.equals("sharememberadd") && !action.equals("shareuserdel")) {
            JSONObject out;
            synchronized (s) {
                out = run(new Tree(s), cmd, in);
            }
            return out == null ? ok() : ok().put("output", out);
        }
        // Spawned (SHARE): Java reads no reply, so the outcome goes to the callback.
        try {
            // Invitees whose accounts moved to another region cannot join; the error names them.
            JSONArray far = new JSONArray();
            for (int i = 0; in.has("emaillist") && i < in.getJSONArray("emaillist").length(); i++) {
                JSONObject a = s.accounts().optJSONObject(in.getJSONArray("emaillist").getString(i).trim());
                if (a != null && a.getInt("status") == STATUS_MIGRATED) far.put(a.getString("email"));
            }
            if (far.length() > 0) {
                send(cb, error(ErrCode.E_CROSSREGIONSHARE, "invitees in another region").put("errdetail", far.toString()));
                return ok();
            }
            JSONObject out;
            synchronized (s) {
                out = run(new Tree(s), cmd, in);
            }
            // shareget's callers read the share under msg.share.share; the others read msg.share itself.
            if (out != null) send(cb, new JSONObject().put("status", "inprog").put("share", cmd.equals("shareget") ? new JSONObject().put("share", out) : out));
            send(cb, ok().put("status", "end"));
        } catch (Exception e) {
            send(cb, e instanceof Engine.Fail ? error(((Engine.Fail) e).code, e.getMessage()) : error(1, cmd + ": " + e));
        }
        return ok();
    }

    private static JSONObject error(int code, String desc) throws JSONException {
        return new JSONObject().put("status", "error").put("errcode", code).put("errdesc", desc).put("error_msg", desc);
    }

    /** Does one command for the provisioned account; returns what the callers read ("share" / "output"), or null. */
    private static JSONObject run(Tree t, String cmd, JSONObject in) throws Exception {
        State s = t.st;
        String me = t.account.getString("email");
        switch (cmd) {
            case "sharelist": {
                JSONArray active = new JSONArray();
                for (Member m : mine(t)) active.put(item(t, m, false));
                return new JSONObject().put("apps", new JSONArray()).put("active", active).put("hidden", new JSONArray());
            }
            case "shareget":
                return item(t, member(t, in.getLong("share_id")), true);
            case "shareinvite":
                for (Member m : mine(t)) if (m.person.getString("uniqid").equals(in.getString("invite_id"))) return item(t, m, false);
                throw new Engine.Fail(ErrCode.E_NET_API_NOTFOUND, "no such invitation");
            case "sharecheck":
                checkLimit(t);
                return null;
            case "sharecreate": {
                File dir = t.file(in.getLong("sync_id"));
                checkLimit(t);
                if (at(t, dir) != null || holdsShare(t, dir)) throw new Engine.Fail(API + 1610, "a share cannot hold or be inside another share");
                JSONArray emails = in.getJSONArray("emaillist");
                long id = s.newId();
                JSONObject sh = new JSONObject().put("share_id", id).put("sync_id", t.id(dir)).put("owner", me)
                        .put("key", State.random(32)).put("___label", in.getString("___label")).put("people", new JSONArray());
                JSONObject all = new JSONObject();
                for (String p : PERMS) all.put(p, 1);
                sh.getJSONArray("people").put(person(s, me, in.getString("display_name"), all.put("perOWNER", 1)).put("status", "Active"));
                for (int i = 0; i < emails.length(); i++) invite(s, sh, emails.getString(i).trim(), in, me);
                s.shares().put(String.valueOf(id), sh);
                s.save();
                Events.record(t, "path-share", dir);
                return null;
            }
            case "sharememberadd": {
                Member m = member(t, in.getLong("share_id"));
                if (!m.share.getString("owner").equals(me) && !m.person.getJSONObject("perms").has("perINVITE")) throw denied();
                String email = in.getJSONArray("emaillist").getString(0).trim();
                for (JSONObject p : people(m.share)) {
                    if (p.getString("email").equalsIgnoreCase(email)) throw new Engine.Fail(ErrCode.E_USEREXISTS, email + " is already in this share");
                }
                invite(s, m.share, email, in, me);
                s.save();
                return null;
            }
            case "shareaccept": {
                Member m = null;
                for (Member x : mine(t)) if (x.person.getLong("uniqid") == in.getLong("uniqid") && x.root == null) m = x;
                if (m == null) throw new Engine.Fail(ErrCode.E_NET_API_NOTFOUND, "no such invitation");
                if (in.getInt("accept") == 1) {
                    File parent = t.file(in.getLong("sync_pid"));
                    if (at(t, parent) != null) throw new Engine.Fail(API + 1610, "a share cannot be put inside another share");
                    File link = new File(parent, in.optString("___enc_name", in.optString("enc_name")));
                    if (link.exists()) throw new Engine.Fail(ErrCode.E_RMTFILEEXIST, link.getName() + " exists");
                    Files.createSymbolicLink(link.toPath(), ownerFolder(s, m.share).toPath().toAbsolutePath());
                    m.person.put("status", "Active").put("path", rel(t, link)).put("___displayname", in.getString("___displayname"));
                    t.id(link);
                } else {
                    drop(m.share, m.person);
                }
                s.save();
                return in.getInt("accept") == 1 ? item(t, new Member(m.share, m.person, m.person.getString("path")), false) : new JSONObject();
            }
            case "sharememberpermission": case "grantinvitepermission": {
                Member m = owned(t, in.getLong("share_id"));
                JSONObject p = null;
                for (JSONObject x : people(m.share)) if (x.getLong("uniqid") == in.getLong("uniqid")) p = x;
                if (p == null || p.getJSONObject("perms").has("perOWNER")) throw new Engine.Fail(ErrCode.E_NET_API_NOTFOUND, "no such member");
                if (cmd.equals("grantinvitepermission")) {
                    if (!in.getString("enc_password").equals("50:" + invitePassword(m.share, p.getString("pubkey")))) throw denied();
                    p.getJSONObject("perms").put("perINVITE", 1);
                } else if (in.getInt("value") == 1) {
                    p.getJSONObject("perms").put(in.getString("permission"), 1);
                } else {
                    p.getJSONObject("perms").remove(in.getString("permission"));
                }
                s.save();
                return null;
            }
            case "sharelabel": {
                Member m = owned(t, in.getLong("share_id"));
                m.share.put("___label", new String(Base64.getMimeDecoder().decode(in.getString("label")), StandardCharsets.UTF_8));
                s.save();
                return null;
            }
            case "shareuserdel": {
                Member m = owned(t, in.getLong("share_id"));
                JSONArray gone = in.getJSONArray("removed_user");
                for (JSONObject p : people(m.share)) {
                    for (int i = 0; i < gone.length(); i++) {
                        if (p.getLong("uniqid") == gone.getLong(i) && !p.getJSONObject("perms").has("perOWNER")) {
                            detach(s, m.share, p, in.optInt("purge") == 1);
                            drop(m.share, p);
                        }
                    }
                }
                s.save();
                return null;
            }
            case "sharestop": {
                Member m = owned(t, in.getLong("share_id"));
                for (JSONObject p : people(m.share)) if (!p.getJSONObject("perms").has("perOWNER")) detach(s, m.share, p, in.optBoolean("purge"));
                s.shares().remove(m.share.getString("share_id"));
                s.save();
                return null;
            }
            case "sharememberleave": {
                Member m = member(t, in.getLong("share_id"));
                if (m.share.getString("owner").equals(me)) throw new Engine.Fail(ErrCode.E_ACCESSDENY, "the owner stops the share instead");
                if (m.root != null) t.delete(new File(t.base, m.root));
                drop(m.share, m.person);
                s.save();
                return null;
            }
            default:
                throw new Engine.Fail(ErrCode.E_APP_MISC_UNKNOWNACTION, "unknow cmdname '" + cmd + "'");
        }
    }

    /** The membership whose share folder holds the item (or is it) in this account's tree, or null. */
    static Member at(Tree t, File f) throws IOException, JSONException {
        String rel = rel(t, f);
        for (Member m : mine(t)) {
            if (m.root != null && (rel.equals(m.root) || rel.startsWith(m.root + "/"))) return m;
        }
        return null;
    }

    /** Whether a folder of this account holds the root of a share. */
    private static boolean holdsShare(Tree t, File dir) throws IOException, JSONException {
        String rel = rel(t, dir);
        for (Member m : mine(t)) if (m.root != null && m.root.startsWith(rel + "/")) return true;
        return false;
    }

    /** This account's memberships, each with its folder's path in this tree (null while pending). */
    static List<Member> mine(Tree t) throws IOException, JSONException {
        List<Member> all = new ArrayList<>();
        String me = t.account.getString("email");
        JSONObject shares = t.st.shares();
        for (Iterator<String> it = shares.keys(); it.hasNext(); ) {
            JSONObject sh = shares.getJSONObject(it.next());
            for (JSONObject p : people(sh)) {
                if (!p.getString("email").equalsIgnoreCase(me)) continue;
                String root = p.getJSONObject("perms").has("perOWNER") ? t.st.ids(t.account).optString(sh.getString("sync_id"), null)
                        : p.optString("path", null);
                all.add(new Member(sh, p, root));
            }
        }
        return all;
    }

    private static Member member(Tree t, long shareId) throws Exception {
        for (Member m : mine(t)) if (m.share.getLong("share_id") == shareId) return m;
        throw new Engine.Fail(ErrCode.E_NET_API_NOTFOUND, "no share " + shareId);
    }

    private static Member owned(Tree t, long shareId) throws Exception {
        Member m = member(t, shareId);
        if (!m.person.getJSONObject("perms").has("perOWNER")) throw denied();
        return m;
    }

    private static JSONObject share(State s, long shareId) throws Exception {
        JSONObject sh = s.shares().optJSONObject(String.valueOf(shareId));
        if (sh == null) throw new Engine.Fail(ErrCode.E_NET_API_NOTFOUND, "no share " + shareId);
        return sh;
    }

    private static Engine.Fail denied() {
        return new Engine.Fail(ErrCode.E_ACCESSDENY, "not allowed in this share");
    }

    private static void checkLimit(Tree t) throws Exception {
        if (t.account.optInt("planid", Engine.FREE_PLANID) > Engine.FREE_PLANID) return;
        int owned = 0;
        for (Member m : mine(t)) if (m.person.getJSONObject("perms").has("perOWNER")) owned++;
        if (owned >= FREE_OWNED_SHARES) throw new Engine.Fail(ErrCode.E_NET_API_AUTHSHAREOWNERLIMIT, "share limit of the plan reached");
    }

    private static JSONObject person(State s, String email, String displayname, JSONObject perms) throws JSONException {
        long uniqid = s.newId();
        return new JSONObject().put("uniqid", uniqid).put("email", email).put("___displayname", displayname).put("perms", perms)
                .put("pubkey_id", uniqid).put("pubkey", State.random(32));
    }

    /** A pending membership with the permissions set to 1 in the request. */
    private static void invite(State s, JSONObject sh, String email, JSONObject in, String inviter) throws JSONException {
        JSONObject perms = new JSONObject();
        for (String p : PERMS) if (in.getJSONObject("permissions").optInt(p) == 1) perms.put(p, 1);
        sh.getJSONArray("people").put(person(s, email, email, perms).put("status", "Pending").put("inviter", inviter)
                .put("___message", in.optString("___pm_b64")));
    }

    private static void drop(JSONObject sh, JSONObject p) throws JSONException {
        JSONArray people = sh.getJSONArray("people");
        for (int i = 0; i < people.length(); i++) if (people.getJSONObject(i).getLong("uniqid") == p.getLong("uniqid")) people.remove(i--);
    }

    private static List<JSONObject> people(JSONObject sh) throws JSONException {
        List<JSONObject> all = new ArrayList<>();
        for (int i = 0; i < sh.getJSONArray("people").length(); i++) all.add(sh.getJSONArray("people").getJSONObject(i));
        return all;
    }

    private static File ownerFolder(State s, JSONObject sh) throws Exception {
        JSONObject owner = s.accounts().getJSONObject(sh.getString("owner"));
        return new File(s.tree(owner), s.ids(owner).getString(sh.getString("sync_id")));
    }

    /** Takes a member's folder away: the link goes; without the wipe a copy of the files takes its place. */
    private static void detach(State s, JSONObject sh, JSONObject p, boolean purge) throws Exception {
        JSONObject a = s.accounts().optJSONObject(p.getString("email"));
        if (a == null || !p.has("path")) return;
        Path link = new File(s.tree(a), p.getString("path")).toPath();
        Files.deleteIfExists(link);
        if (!purge) {
            Path src = ownerFolder(s, sh).toPath();
            try (Stream<Path> w = Files.walk(src)) {
                for (Path f : (Iterable<Path>) w::iterator) Files.copy(f, link.resolve(src.relativize(f)), StandardCopyOption.COPY_ATTRIBUTES);
            }
            return;
        }
        JSONObject ids = s.ids(a);
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = ids.keys(); it.hasNext(); ) keys.add(it.next());
        for (String id : keys) {
            String path = ids.getString(id);
            if (path.equals(p.getString("path")) || path.startsWith(p.getString("path") + "/")) ids.remove(id);
        }
        State.write(new File(s.tree(a), "ids.json"), ids);
    }

    /** The password that lets a member invite: keyed by the share, for the member's public key. */
    private static String invitePassword(JSONObject sh, String pubkey) throws Exception {
        return Engine.hmac(sh.getString("key"), pubkey);
    }

    /** A share as one account sees it (ShareItem), with the people when asked and allowed. */
    private static JSONObject item(Tree t, Member m, boolean withPeople) throws Exception {
        JSONObject sh = m.share, p = m.person, perms = p.getJSONObject("perms");
        boolean owner = perms.has("perOWNER"), seeOthers = owner || perms.has("perSEEOTHERS");
        JSONObject o = new JSONObject().put("share_id", sh.getLong("share_id")).put("___label", sh.getString("___label"))
                .put("sync_id", m.root == null ? 0 : t.id(new File(t.base, m.root))).put("uniqid", p.getLong("uniqid"))
                .put("cachekey", p.getString("uniqid")).put("is_owner", owner ? 1 : 0).put("is_invite", owner || perms.has("perINVITE") ? 1 : 0)
                .put("is_pending", m.root == null ? 1 : 0).put("is_seeothers", seeOthers ? 1 : 0)
                .put("___owner_name", sh.getString("owner")).put("___inviter_username", p.optString("inviter"))
                .put("___message", p.optString("___message")).put("___displayname", p.getString("___displayname"))
                .put("___enc_name", ownerFolder(t.st, sh).getName()).put("invite_status", p.getString("status"));
        if (!withPeople || !seeOthers) return o;
        JSONArray people = new JSONArray();
        for (JSONObject x : people(sh)) {
            JSONObject a = t.st.accounts().optJSONObject(x.getString("email"));
            people.put(new JSONObject().put("uniqid", x.getLong("uniqid")).put("userid", a == null ? 0 : a.getLong("userid"))
                    .put("email", x.getString("email")).put("___displayname", x.getString("___displayname")).put("status", x.getString("status"))
                    .put("pubkey_id", x.getLong("pubkey_id")).put("pubkey", x.getString("pubkey")).put("shareid", sh.getLong("share_id"))
                    .put("permissions", x.getJSONObject("perms")));
        }
        return o.put("people", people);
    }

    private static String rel(Tree t, File f) {
        return t.base.toPath().relativize(f.toPath()).toString();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("errcode", 0);
    }

    private static void send(NativeCallback cb, JSONObject msg) {
        if (cb != null) cb.progress(msg.toString());
    }
}
