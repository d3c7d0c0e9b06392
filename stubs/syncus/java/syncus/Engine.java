// Stands in for the native sync library `syncus` and the storage service behind it: the engine that answers the app's actions.
package syncus;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.interfaces.NativeCallback;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Called by libsyncus.so for every NativeApiHelper.callNative: one JSON request in, one JSON object reply out. */
public final class Engine {
    /** The free plan: UserConf's callers treat planid &lt;= 1 as not paid and ispro 0 as the free deletion path. */
    static final int FREE_PLANID = 1;
    static final long FREE_DISKLIMIT = 5L << 30;

    private static volatile State st;

    private Engine() {
    }

    /** A reply with a non-zero errcode. */
    static final class Fail extends Exception {
        final int code;

        Fail(int code, String desc) {
            super(desc);
            this.code = code;
        }
    }

    public static String callNative(String json, NativeCallback cb) {
        String action = "";
        try {
            JSONObject req = new JSONObject(json);
            action = req.optString("action");
            return handle(action, req, cb).toString();
        } catch (Fail f) {
            return err(f.code, f.getMessage());
        } catch (JSONException e) {
            return err(ErrCode.E_APP_MISC_BADPARAM, action + ": " + e.getMessage());
        } catch (Exception e) {
            return err(1, action + ": " + e);
        }
    }

    private static JSONObject handle(String action, JSONObject req, NativeCallback cb) throws Exception {
        switch (action) {
            // answered before init too
            case "logMessage":
                State s0 = st;
                if (s0 != null) s0.log(req.optString("message"));
                return ok();
            case "clearoldcache": case "printdumpquickhistid": case "dumpquickRewind": case "zeroIsVault":
            case "moveIOBatch": case "dirtyProcess":
                return ok();
            case "isProvisioned": case "fileproviderisProvisioned":
                State s1 = st;
                return ok().put("isProvisioned", s1 != null && s1.account() != null);
            case "getOfflines": case "getOutdatedOfflineFiles": case "getRemovedOfflineFiles": case "createOfflinePath":
            case "offlineFileSetMtime": case "recordOfflineDigest": case "insertoffline": case "removeoffline":
            case "fileproviderIsLatest": case "setallofflineInactive": case "clearallofflines":
                return Offline.handle(action, req, cb);
            case "getThumbParams":
                return thumbs(ok());
            case "getCameraUpload": case "setCameraUpload": case "CamUploadid": case "SecondaryCamUploadid": case "updateCamUpload":
            case "autoUploadAddToQueue": case "autoUploadProcessQueue": case "autoUploadPurgeDone": case "autoUploadStatus":
            case "autoUploadStop": case "resumeBGDownload": case "abortBGDownload":
                return CameraUpload.handle(action, req, cb);
            case "dumpquickinput":
                return ok().put("url", Server.base() + "/dumpquick").put("input", new JSONObject().put("histid", 0).toString());
            case "dumpquickprocess":
                return ok().put("finished", 1);
            case "init":
                synchronized (Engine.class) {
                    if (st == null || !st.dir.equals(new File(req.getString("homedir"), "syncus"))) st = new State(req);
                }
                return ok();
            // the rest need init
            case "getcachepath":
                State s = need();
                return ok().put("cachedir", s.cachedir.getPath()).put("saveddir", s.saveddir().getPath())
                        .put("restored", s.restoreddir().getPath());
            case "getofflineDir":
                return ok().put("offlinedir", need().offlinecache.getPath());
            case "getCfg":
                return cfg(need());
            case "refreshCfg": // both the sync and the spawned variant; a sync caller's dummy callback drops the end
                if (need().account() == null) throw new Fail(ErrCode.E_APP_PROV_USERNOTEXISTS, "no account provisioned");
                send(cb, ok().put("status", "end"));
                return ok();
            case "unprovision":
                need().unprovision();
                return ok();
            case "clearcache": case "sendLogs": case "rateapp": case "abortDownloadNow": case "abortRefreshPaths":
                return Account.handle(action, need(), req, cb);
            case "provision":
                return provision(need(), req, cb);
            case "webauth_url":
                return ok().put("output", new JSONObject().put("url", Server.base() + "/webauth?req=" + newRequest(need())));
            case "validate_webauth_deeplink":
                return validate(need(), req);
            case "provision_webauth":
                return provisionWebAuth(need(), req, cb);
            // browse
            case "preloadListing":
                new Tree(need()).list(req.getLong("pid"), req.optLong("whereflags"), req.optLong("orderflags"));
                return ok();
            case "numPathItems":
                return ok().put("count", new Tree(need()).list(req.getLong("pid"), req.optLong("whereflags"), req.optLong("orderflags")).size());
            case "getPathItem":
                return pathItems(new Tree(need()), req);
            case "getItemsInDir": {
                Tree t = new Tree(need());
                JSONArray range = new JSONArray();
                for (File f : t.list(req.getLong("pid"), req.optLong("whereflags"), req.optLong("orderflags"))) range.put(t.row(f));
                return ok().put("range", range);
            }
            case "getPathInfo": {
                Tree t = new Tree(need());
                return t.row(t.file(req.getLong("syncid"))).put("errcode", 0);
            }
            case "getAncestorid":
                return ok().put("ancestorid", new Tree(need()).ancestor(req.getLong("syncid")));
            case "refreshPaths": case "fileproviderRefreshPaths": case "refreshpathsCheckChange": case "updateView":
            case "filenameexists": case "mkdir": case "fileprovidermkdir": case "cloudfilesmove": case "movetoskipexistwait":
            case "copyto": case "batchdelete": case "newfileproviderdelete": case "multidelete": case "batchdumpdir":
            case "fileproviderCopyinfo": case "folderRenameInfo": case "fileproviderDeleteinfo":
            case "addtag": case "removetag": case "updatetags": case "gettagitems":
                return Ops.handle(action, new Tree(need()), req, cb);
            case "upstreamwait":
                return req.optString("cmdname").equals("sharelabel") ? Shares.handle(action, need(), req, cb)
                        : req.optString("cmdname").equals("userinfoset") ? CameraUpload.handle(action, req, cb) : Ops.handle(action, new Tree(need()), req, cb);
            case "share": case "sharewait": case "sharecreate": case "sharememberadd": case "shareuserdel": case "share_get_invite_password":
                return Shares.handle(action, need(), req, cb);
            case "fetchThumbGetInput": case "getCachedPath": case "fileproviderDownloadURL": case "fileproviderdecryptfile":
            case "fileproviderdecryptfilewithcb": case "getofflinefile": case "filecandownload":
            case "multichunkUploadinfo": case "multichunkUploadPutUrl":
                return Media.handle(action, new Tree(need()), req, cb);
            case "uploadNow": case "abortUploadNow":
                return Upload.handle(action, new Tree(need()), req, cb);
            case "purgeIOBatch": // the engine keeps no upload queue of its own (uploadAddToQueue is never sent)
                return req.optString("type").equals("upqueue") ? ok() : CameraUpload.handle(action, req, cb);
            case "setLastusedtime": case "getPopularFiles": case "eventCheckAvailable":
                return Provider.handle(action, new Tree(need()), req);
            case "getevents": case "eventGetThumb": case "searchFileName":
                return Events.handle(action, new Tree(need()), req, cb);
            case "createPublink":
                return Links.create(need(), req, cb);
            case "upstreamAPI":
                return Links.upstream(need(), req, cb);
            case "publink": case "getPubLinkPathList": case "publinkdecryptfile":
                return Publinks.handle(action, need(), req, cb);
            default:
                return new JSONObject().put("errcode", ErrCode.E_APP_MISC_UNKNOWNACTION).put("errdesc", "unknow action '" + action + "'");
        }
    }

    private static JSONObject cfg(State s) throws Exception {
        JSONObject a = s.account();
        if (a == null) throw new Fail(ErrCode.E_APP_PROV_USERNOTEXISTS, "no account provisioned");
        String email = a.getString("email");
        long uid = a.getLong("userid");
        return thumbs(ok()).put("username", email).put("accounttype", "Free").put("version", s.version)
                .put("displayname", email).put("referralcode", Long.toString(uid, 36).toUpperCase())
                .put("publinkurl", Server.base() + "/dl").put("mobileautoupload", 1)
                .put("planid", a.optInt("planid", FREE_PLANID)).put("ispro", 0).put("verified", a.optInt("verified")).put("isunlimited", 0)
                .put("userstatus", a.getInt("status")).put("organizeCamera", a.optInt("organizeCamera"))
                .put("deviceid", s.deviceid()).put("rootsyncid", a.getLong("rootsyncid")).put("websyncid", a.getLong("websyncid"))
                .put("disklimit", FREE_DISKLIMIT).put("diskusage", s.usage(a)).put("userid", uid)
                .put("blendhost", "").put("blendtoken", "").put("mobile_app_rated", a.optInt("mobile_app_rated"))
                .put("createlink", 1).put("createshare", 1);
    }

    private static JSONObject thumbs(JSONObject o) throws JSONException {
        return o.put("thumb1size", 180).put("thumb1quality", 70).put("thumb2size", 1024).put("thumb2quality", 80);
    }

    /** Legacy sign-in: e-mail and password (newuser 1 creates the account); the accounts have no second factor. */
    private static JSONObject provision(State s, JSONObject req, NativeCallback cb) throws Exception {
        send(cb, new JSONObject().put("status", "start"));
        String email = req.getString("username").trim(), password = req.getString("password");
        synchronized (s) {
            JSONObject a = s.accounts().optJSONObject(email);
            if (email.isEmpty() || password.isEmpty()) {
                throw new Fail(ErrCode.E_NET_API_BADUSERPASS, "e-mail and password are required");
            } else if (req.optInt("newuser") == 1) {
                if (a != null) throw new Fail(ErrCode.E_APP_PROV_USEREXISTS, "an account with this e-mail exists");
                s.create(email, password);
            } else if (a == null) {
                throw new Fail(ErrCode.E_APP_PROV_USERNOTEXISTS, "no account with this e-mail");
            } else if (!State.passwordOk(a, password)) {
                throw new Fail(ErrCode.E_NET_API_BADUSERPASS, "wrong e-mail or password");
            }
            s.provision(email, s.newId());
        }
        send(cb, ok().put("status", "end"));
        return ok();
    }

    /** A pending sign-in request: a nonce and its random machine secret. */
    private static String newRequest(State s) throws Exception {
        String nonce = State.hex(State.bytes(16));
        synchronized (s) {
            s.pending().put(nonce, State.random(32));
            s.save();
        }
        return nonce;
    }

    private static JSONObject validate(State s, JSONObject req) throws Exception {
        String secret = req.getString("secret_enc"), link = req.getString("deeplink");
        int i = link.indexOf("&signature=");
        if (pendingWith(s, secret).isEmpty()) throw new Fail(ErrCode.E_AUTHERROR, "no pending sign-in with this secret");
        if (i < 0 || !MessageDigest.isEqual(hmac(secret, link.substring(0, i)).getBytes(StandardCharsets.UTF_8),
                req.getString("signature").toLowerCase().getBytes(StandardCharsets.UTF_8))) {
            throw new Fail(ErrCode.E_AUTHERROR, "deep link signature does not match");
        }
        return ok();
    }

    private static JSONObject provisionWebAuth(State s, JSONObject req, NativeCallback cb) throws Exception {
        synchronized (s) {
            JSONObject a = s.byUserid(req.getLong("uid"));
            String token = req.getString("access_token");
            JSONObject t = a == null ? null : a.getJSONObject("tokens").optJSONObject(token);
            String email = new String(Base64.getMimeDecoder().decode(req.getString("username_b64")), StandardCharsets.UTF_8);
            if (t == null || !t.getString("secret").equals(req.getString("access_secret"))
                    || t.getLong("device") != req.getLong("web_device_id") || !a.getString("email").equals(email)) {
                throw new Fail(ErrCode.E_AUTHERROR, "access token rejected");
            }
            a.getJSONObject("tokens").remove(token);
            for (String nonce : pendingWith(s, req.getString("secret_enc"))) s.pending().remove(nonce);
            s.provision(email, t.getLong("device"));
        }
        send(cb, ok().put("status", "end"));
        return ok();
    }

    private static List<String> pendingWith(State s, String secret) throws JSONException {
        List<String> found = new ArrayList<>();
        synchronized (s) {
            for (Iterator<String> it = s.pending().keys(); it.hasNext(); ) {
                String nonce = it.next();
                if (s.pending().getString(nonce).equals(secret)) found.add(nonce);
            }
        }
        return found;
    }

    /** Hex HMAC-SHA256 of data, keyed with the base64-given secret. */
    static String hmac(String secretB64, String data) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(Base64.getDecoder().decode(secretB64), "HmacSHA256"));
        return State.hex(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
    }

    static State state() {
        return st;
    }

    private static State need() throws Fail {
        State s = st;
        if (s == null) throw new Fail(ErrCode.E_FAILINIT, "init has not run");
        return s;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("errcode", 0);
    }

    private static void send(NativeCallback cb, JSONObject msg) {
        if (cb != null) cb.progress(msg.toString());
    }

    private static String err(int code, String desc) {
        return "{\"errcode\":" + code + ",\"errdesc\":" + JSONObject.quote(String.valueOf(desc)) + "}";
    }

    /** The items at positions idx-numbefore .. idx+numafter of a listing, each with its index. */
    private static JSONObject pathItems(Tree t, JSONObject req) throws Exception {
        List<File> items = t.list(req.getLong("pid"), req.optLong("whereflags"), req.optLong("orderflags"));
        int idx = req.optInt("idx");
        JSONArray range = new JSONArray();
        for (int i = Math.max(0, idx - req.optInt("numbefore")); i <= idx + req.optInt("numafter") && i < items.size(); i++) {
            range.put(t.row(items.get(i)).put("index", i));
        }
        return ok().put("range", range);
    }

    /**
     * Test hook: stores a file in the provisioned account's cloud, as another device's upload would, at a path
     * under its roots ("Files/docs/a.txt"); returns its sync id.
     */
    public static long putFile(String path, byte[] data) {
        try {
            Tree t = new Tree(need());
            File f = new File(t.base, path);
            f.getParentFile().mkdirs();
            java.nio.file.Files.write(f.toPath(), data);
            return t.id(f);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test hook: puts an account on a plan as getCfg reports it (1 free; above 1 a paid plan). */
    public static void setPlan(String email, int planid) {
        try {
            State s = need();
            synchronized (s) {
                s.accounts().getJSONObject(email).put("planid", planid);
                s.save();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test hook: marks an account's e-mail verified or not, as getCfg reports it (a new account is unverified). */
    public static void setVerified(String email, boolean verified) {
        try {
            State s = need();
            synchronized (s) {
                s.accounts().getJSONObject(email).put("verified", verified ? 1 : 0);
                s.save();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Test hook: sets an account's status as getCfg reports it (1 active, -1 hold, -4 migrating, -6 migrated, -7 migrate-DC). */
    public static void setUserStatus(String email, int status) {
        try {
            State s = need();
            synchronized (s) {
                s.accounts().getJSONObject(email).put("status", status);
                s.save();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
