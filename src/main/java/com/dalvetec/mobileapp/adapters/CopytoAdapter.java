/*
 * Lists the entries of one folder as a destination picker for copy and move, fetching the row
 * count and each row's item from NativeApi on demand instead of holding a list. A parent id of -1
 * switches to a synthetic top level with two rows, Sync and Vault, whose ids come from UserConf.
 * getItemCount caches the count in mNumPathItems, so a changed folder is only recounted after
 * reset, which also reloads the current folder. Files, the folder set by setFirstItem and, when
 * hiding is on, shared folders are drawn dimmed. Taps go to the listener with the row position.
 */
package com.dalvetec.mobileapp.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.interfaces.AdapterClickListener;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.models.WebPath;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.Utils;

import io.sentry.android.core.SentryLogcatAdapter;

import org.json.JSONException;
import org.json.JSONObject;

public class CopytoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	//for copy to and move to adapter.. always listview
	//for a particular folder always fetch the itmes on demand
    private String TAG = getClass().getSimpleName();
    /**
     * Static, so each new adapter replaces the listener that clicks from every instance reach.
     */
    private static AdapterClickListener mListener;
    private long mSyncPid;
    private WebPath mCwd;
    /**
     * -1 means the count has not been fetched yet.
     */
    private int mNumPathItems = -1;
    /**
     * The where and order values go unchanged into every NativeApi query, so the count and the
     * item at each position come from the same filtered, sorted view.
     */
    private int mWhereClause;
    private int mOrderClause;
    private UserConf mUserConf;
    private WebPath firstItem;
    Context mContext;
    /**
     * 1 dims shared folders and hides their attribute line.
     */
    private int mhideShare = 0;
    private boolean ismove;
    /**
     * 4dp in pixels, used as padding around plain icons but not around loaded thumbnails.
     */
    private final int mImgPadding;

	public CopytoAdapter(Context context, long pid, int where, int order,int ishareFolderHidden,boolean ismove,  AdapterClickListener listener) {
		mContext = context;
		mSyncPid = pid;
		mWhereClause = where;
		mOrderClause = order;
		mListener = listener;
		mUserConf = UserConf.getLatestInstance();
        mhideShare = ishareFolderHidden;
        // Stable ids rely on getItemId giving each row its sync id.
        setHasStableIds(true);
		// loadCwd reads mSyncPid, so it must run after that field is assigned.
		loadCwd();
		this.ismove = ismove;
		mImgPadding = (int) Utils.convertDpToPixel(4, mContext);
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {

		View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_path_list, viewGroup, false);

		return new WebPathHolder(view);

	}

	@Override
	public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder viewHolder, final int i) {
		   WebPath item = getItem(i);

        WebPathHolder holder = (WebPathHolder) viewHolder;

        if (null == item)
            item = new WebPath("dummy");

        TextView att = holder.mFileAttrib;
        // Holders are recycled, so opacity is reset before deciding whether this row is dimmed.
        holder.itemView.setAlpha(1.0f);
        // Files show at half opacity with a size and date line; if either value is missing, the
        // file_timestamp string fills the date slot.
        if (item.isFile()){
            holder.itemView.setAlpha(0.5f);
            String mFileSize = item.getFileSizeHuman();
            String mFileDate = item.getDateString();
            if (mFileSize != null && mFileDate != null) {
                att.setText(String.format(mContext.getString(R.string.file_stats), mFileSize, mFileDate));
            } else {
                att.setText(String.format(mContext.getString(R.string.file_stats), mFileSize, mContext.getString(R.string.file_timestamp)));
            }
            att.setVisibility(View.VISIBLE);

        } else {
            holder.mFileName.setPadding(0,0,0,0);
            att.setVisibility(View.GONE);
            // A folder whose sync id equals the first item's is dimmed; equals compares the id
            // values, not references.
            if(firstItem!= null && firstItem.getSyncId().equals(item.getSyncId())){
                holder.itemView.setAlpha(0.5f);
            }
        }
        //copy &move folder hide sharefolder;
        if(item.getIconId() == R.drawable.mime_dir_share && mhideShare == 1){
            // This runs after the file or folder branch, so a shared folder is dimmed with its
            // attribute line hidden whichever branch ran.
            holder.itemView.setAlpha(0.5f);
            holder.mFileName.setPadding(0,0,0,0);
            att.setVisibility(View.GONE);
        }
        // Three cases: a null URL shows the padded icon; a non-empty URL on a file loads through
        // Glide with all disk caching and no padding; an empty URL or a folder with a URL falls
        // back to the padded icon.
        if (item.getThumb1FileUrl() == null) {
            // No thumbnail URL: setting default item icons.
            holder.mImg.setImageResource(item.getIconId());
            holder.mImg.setPadding(mImgPadding, mImgPadding, mImgPadding, mImgPadding);
        } else if (!item.getThumb1FileUrl().isEmpty() && item.isFile()) {
            Glide.with(mContext)
                    .load(item.getThumb1FileUrl())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(AppCompatResources.getDrawable(mContext, R.drawable.mime_image))
                    .into(holder.mImg);
            holder.mImg.setPadding(0,0,0,0);
        } else {
            holder.mImg.setImageResource(item.getIconId());
            holder.mImg.setPadding(mImgPadding, mImgPadding, mImgPadding, mImgPadding);
        }

        holder.mFileName.setText(item.getName());
        // The picker shows only name, icon and stats, so every flag and action view is hidden on
        // each bind.
        holder.mFileFlagLink.setVisibility(View.GONE);
        holder.mFileOffline.setVisibility(View.GONE);
        holder.mFileOutdateOffline.setVisibility(View.GONE);
        holder.mFileErrorOffline.setVisibility(View.GONE);
        holder.mFileEventinVault.setVisibility(View.GONE);
        holder.mFileAction.setClickable(true);
        holder.mFileAction.setVisibility(View.GONE);
        holder.mFileAction.setClickable(false);
        holder.mDownloadCancel.setVisibility(View.GONE);
	}

	@Override
	public long getItemId(int position) {
        WebPath item = getItem(position);
        // A null item falls back to its position as the id.
        if (item == null) {
            return position;
        }
        return item.getSyncId();
	}
	@Override
	public int getItemCount() {
		// Once cached, the count is returned without another native call.
		if (mNumPathItems > -1)
			return mNumPathItems;

        // The top level is not cached; it always has two rows, Sync and Vault.
        if (mSyncPid == -1){
            Log.d(TAG,"showing Sync folder and valut view");
            return 2;
        }
		try {
			JSONObject result = NativeApi.numPathItems(mSyncPid, mWhereClause, mOrderClause);
			Log.d (TAG, "total found ("+mSyncPid+" by native api = "+ result.getLong("count"));
			long mNPI = result.getLong("count");
			// For example, a count of 3000000000 exceeds 2147483647, so this throws, and nothing
			// in this method catches it.
			if (mNPI < Integer.MIN_VALUE || mNPI > Integer.MAX_VALUE) {
				throw new IllegalArgumentException
						(mNPI + " cannot be cast to int");
			}
			mNumPathItems = (int) result.getLong("count");
			return mNumPathItems;
		} catch (JSONException e) {
			SentryLogcatAdapter.e(TAG, "JSON EXCEPTION numPathItems", e);
			SyncApplication.log(TAG, "JSON EXCEPTION numPathItems",e);
			return 0;
		}
	}

	class WebPathHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

		TextView mFileName;
		ImageView mImg;
		TextView mFileAttrib;
		ImageView mFileAction;
		ImageView mDownloadCancel;
		ImageView mFileFlagLink;
		ImageView mFileOffline;
        ImageView mFileOutdateOffline;
        ImageView mFileErrorOffline;
		ImageView mFileEventinVault;
        WebPathHolder(View v) {
			super(v);
			mFileName = (TextView)v.findViewById(R.id.filename);
			mImg = (ImageView)v.findViewById(R.id.fileicon);
			mFileAttrib = (TextView)v.findViewById(R.id.fileattrib);
			mFileAction = (ImageView)v.findViewById(R.id.fileaction);
			mDownloadCancel = (ImageView)v.findViewById(R.id.downloadcancel);
			mFileFlagLink = (ImageView)v.findViewById(R.id.file_flag_link);
			mFileOffline = (ImageView)v.findViewById(R.id.file_flag_offline);
            mFileOutdateOffline = (ImageView)v.findViewById(R.id.file_flag_outdateoffline);
            mFileErrorOffline = (ImageView)v.findViewById(R.id.file_flag_error);
			mFileEventinVault = (ImageView)v.findViewById(R.id.file_flag_eventinvault);
			v.setOnClickListener(this);
			v.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v) {
			getItem(getLayoutPosition());
			// getLayoutPosition gives the row as currently drawn, which is what the listener
			// receives.
			adapterOnClick(v, getLayoutPosition());
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning false leaves the long press unconsumed.
			return false;
		}

	}


	void adapterOnClick(View v, int position) {
		Log.d(TAG, "adapterOnClick called "+position);
		mListener.itemClicked(v, position); // callback to the activity
	}

	public WebPath getItem(int position) {
		// Position 0 becomes Sync with the root sync id; any other position becomes Vault with the
		// vault sync id.
		if (mSyncPid == -1){
            WebPath item = new WebPath("");
            String SyncName = "Sync";
            String VaultName = "Vault";

            item.setName((position == 0 ? SyncName : VaultName));
            item.setSyncId((position == 0 ? mUserConf.getRootSyncId() :  mUserConf.getVaultSyncId()));
            item.setSyncType(1);
            item.setIconId(R.drawable.mime_dir);
            return item;
        }

		WebPath item;
		try {
			// Each call runs a fresh native query; items are never cached here.
			item = NativeApi.getPathItem(mSyncPid, position, mWhereClause, mOrderClause);
            // A null item or null sync id yields a "dummy" placeholder, so callers never get null
            // from this method.
            if (item == null || item.getSyncId() == null) {
                return new WebPath("dummy");
            }
		} catch (JSONException e) {
			SyncApplication.log(TAG, "JSON error getting single item at position " + position + " of " + mSyncPid, e);
			e.printStackTrace();
			return new WebPath("dummy");
		}
		return item;
	}

	private void loadCwd() {
        if (mSyncPid == -1){
            WebPath CwdPath = new WebPath("");
            String name = ismove?"Move to" : "Copy to";
            CwdPath.setName(name);
            mCwd = CwdPath;
            return;
        }

        JSONObject item;
		try {
			item = NativeApi.getPathInfo(mSyncPid);
			// An error code above zero is only logged; mCwd is still built from the returned JSON.
			if (item.getInt("errcode") > 0) {
				Log.d (TAG, "Could not retrieve current working directory");
			}
			mCwd = new WebPath(item);
		} catch (JSONException e) {
			SyncApplication.log(TAG, "getPathInfo(" + mSyncPid + ") returned json exception", e);
			Log.d("Sync.com", "json exception");
			e.printStackTrace();
			mCwd = null;
		}
	}

	public String getPageTitle() {
		 // At the top level the title depends only on ismove; below it the title is named from the
		 // current folder.
		 if (mSyncPid == -1 && ismove)
                return "Move to";
            if (mSyncPid == -1 && !ismove)
                return "Copy to";
		return FileUtils.getPathItemName(mContext, mCwd, mUserConf);
	}

	public WebPath getCwd() {
		return mCwd;
	}

	public void reset() {
		Log.d(TAG, "reset called");
		// Forces the next getItemCount to query the native count again.
		mNumPathItems = -1;
		loadCwd();
	}
    /**
     * The folder given here is dimmed when bound, matched by sync id.
     */
    public void setFirstItem(WebPath item){
        this.firstItem = item;
    }
}
