// Stands in for the native sync library `syncus` and the storage service behind it: the documents provider's recents and availability checks.
package syncus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The files another app opened last (kept in the account as "recents": sync id to time of use), and whether an item still exists. */
final class Provider {
    private Provider() {
    }

    static JSONObject handle(String action, Tree t, JSONObject req) throws Exception {
        JSONObject ok = new JSONObject().put("errcode", 0);
        switch (action) {
            case "setLastusedtime": {
                String id = String.valueOf(t.id(t.file(req.getLong("syncid"))));
                synchronized (t.st) {
                    JSONObject recents = t.account.optJSONObject("recents");
                    if (recents == null) t.account.put("recents", recents = new JSONObject());
                    recents.put(id, System.currentTimeMillis());
                    t.st.save();
                }
                return ok;
            }
            case "getPopularFiles": { // the last used first; items gone since are left out
                JSONObject recents = t.account.optJSONObject("recents");
                List<String> ids = new ArrayList<>();
                for (Iterator<String> it = recents == null ? null : recents.keys(); it != null && it.hasNext(); ) ids.add(it.next());
                ids.sort((a, b) -> Long.compare(recents.optLong(b), recents.optLong(a)));
                JSONArray range = new JSONArray();
                for (String id : ids) if (exists(t, Long.parseLong(id))) range.put(t.row(t.file(Long.parseLong(id))));
                return ok.put("range", range);
            }
            default: // eventCheckAvailable
                return ok.put("available", exists(t, req.getLong("syncid")) ? 1 : 0);
        }
    }

    private static boolean exists(Tree t, long syncid) {
        try {
            t.file(syncid);
            return true;
        } catch (Engine.Fail e) {
            return false;
        }
    }
}
