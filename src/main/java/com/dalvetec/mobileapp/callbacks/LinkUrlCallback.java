/*
 * Turns the final linkget reply into a URL and ignores start and progress messages. At end, a
 * missing or unsuccessful cmdout goes through the base error path, and a missing user
 * configuration shows its own toast. Otherwise a LinkItem parsed from cmdout selects one of three
 * templates, which are filled with a base URL, the cache key and the link key.
 */
package com.dalvetec.mobileapp.callbacks;

import android.app.Activity;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.interfaces.LinkUrlListener;
import com.dalvetec.mobileapp.models.LinkItem;
import com.dalvetec.mobileapp.models.UserConf;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the link's URL from the linkget reply and hands it to the listener on the main thread: app links
 * under the app publink base, compat links with the key in the query, the others with the key in the
 * fragment, which never reaches the server.
 */
public class LinkUrlCallback extends NativeStatusCallback {

    private final LinkUrlListener mListener;

    public LinkUrlCallback(Activity activity, LinkUrlListener listener) {
        super(activity);
        mListener = listener;
    }

    @Override
    protected void onStart(JSONObject res) {}

    @Override
    protected void onProgress(JSONObject res) {}

    @Override
    protected void onEnd(JSONObject res) throws JSONException {
        JSONObject cmdout = res.optJSONObject("cmdout");
        // The configuration is read once per reply; when it is null, no URL is built.
        UserConf conf = UserConf.getLatestInstance();
        if (cmdout == null || cmdout.optInt("success") != 1) {
            onError(cmdout == null ? res : cmdout);
        } else if (conf == null) {
            renderErrMsg(mContext.getString(R.string.error_userconf_fail));
        } else {
            LinkItem item = new LinkItem(cmdout);
            // getIsAppLink is checked first, so an app link whose compat is 1 still uses the app
            // template.
            if (item.getIsAppLink() == 1) {
                mListener.linkUrl(mContext.getString(R.string.link_url_app, conf.getAppPublink(), item.getLinkCachekey(), item.getLinkKey()));
            } else {
                // The compat and private templates share the publink base; only the format string
                // differs.
                mListener.linkUrl(mContext.getString(item.getCompat() == 1 ? R.string.link_url_compat : R.string.link_url_private,
                        conf.getPublinkUrl(), item.getLinkCachekey(), item.getLinkKey()));
            }
        }
    }
}
