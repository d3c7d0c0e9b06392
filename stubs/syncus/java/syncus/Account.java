// Stands in for the native sync library `syncus` and the storage service behind it: the account's settings actions.
package syncus;

import com.dalvetec.mobileapp.ErrCode;
import com.dalvetec.mobileapp.interfaces.NativeCallback;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Clearing the cache (downloaded copies and thumbnails; offline copies stay), sending the log to
 * the service (kept under sentlogs/), the rating answer and the verification mail count in the
 * account record, and the aborts of logout (the engine runs no transfer of its own to abort).
 */
final class Account {
    private Account() {
    }

    static JSONObject handle(String action, State s, JSONObject req, NativeCallback cb) throws Exception {
        JSONObject ok = new JSONObject().put("errcode", 0);
        switch (action) {
            case "clearcache":
                delete(new File(s.cachedir, "dl"));
                delete(new File(s.cachedir, "thumbs"));
                if (cb != null) cb.progress(new JSONObject(ok.toString()).put("status", "end").toString());
                return ok;
            case "sendLogs": {
                JSONObject a = s.account();
                File sent = new File(s.dir, "sentlogs/" + (a == null ? "device" : a.getString("userid")) + "-" + System.currentTimeMillis() + ".txt");
                sent.getParentFile().mkdirs();
                Files.copy(new File(s.dir, "log.txt").toPath(), sent.toPath());
                return ok;
            }
            case "rateapp":
                synchronized (s) {
                    JSONObject a = s.byUserid(req.getLong("userid"));
                    if (a == null) throw new Engine.Fail(ErrCode.E_APP_PROV_USERNOTEXISTS, "no account with this user id");
                    a.put("mobile_app_rated", req.getInt("mobile_app_rated"));
                    s.save();
                }
                return ok;
            default: // abortDownloadNow, abortRefreshPaths
                return ok;
        }
    }

    /** upstreamAPI userverifyemailresend: the service mails the link again; the account counts the mails sent. */
    static void verifyEmailResend(JSONObject account) throws Exception {
        account.put("verifymails", account.optInt("verifymails") + 1);
    }

    private static void delete(File f) {
        File[] all = f.listFiles();
        for (File c : all == null ? new File[0] : all) delete(c);
        f.delete();
    }
}
