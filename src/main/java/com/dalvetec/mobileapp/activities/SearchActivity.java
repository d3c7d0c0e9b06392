/*
 * Hosts a search screen: after the passcode-dependent screen-capture flag is set, the layout is
 * inflated and, for a provisioned app, a SearchResultFragment is placed in the content frame and
 * kept in mFrag, otherwise the web sign-in activity is started. The toolbar SearchView built in
 * onCreateOptionsMenu sends every submitted or edited query to mFrag.startSearch, and onNewIntent
 * does the same for ACTION_SEARCH intents delivered to the running instance. Because every query
 * goes through mFrag, searches are dropped silently until dispatch has stored the fragment, and
 * always when the app is not provisioned.
 */
package com.dalvetec.mobileapp.activities;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.callbacks.NativeSimpleCallback;
import com.dalvetec.mobileapp.enums.DownloadCompleteAction;
import com.dalvetec.mobileapp.fragments.SearchResultFragment;
import com.dalvetec.mobileapp.fragments.dialogs.DialogDownloadFragment;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.Utils;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends BaseActivity implements DialogDownloadFragment.DialogDownloadListener {
    public static final String CUR_FRAG = "current_fragment";
    private String TAG = getClass().getSimpleName();
    /**
     * Set only in dispatch on the provisioned path; while it is null, both the intent handler and
     * the SearchView listener ignore queries.
     */
    private SearchResultFragment mFrag = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The query of the launching intent is only logged here and no search runs for it, because
        // the fragment does not exist yet at this point.
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.d(TAG, "Search keyword is initialized " + query);
        }
        // FLAG_SECURE keeps the window out of screenshots and the recent-apps preview while a
        // passcode is set; it is cleared otherwise so captures work normally.
        if (((SyncApplication) getApplication()).isPasscodeSet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // setupUi must run before dispatch, since the fragment transaction targets content_frame
        // from the activity_search layout.
        setupUi();
        dispatch(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later getIntent calls return this new intent instead of the one that
        // first created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Log.d(TAG, "Search keyword is initialized " + query);
            if (mFrag != null) {
                mFrag.startSearch(query);
            }
        }
    }

    private void dispatch(Bundle savedInstanceState) {
        Log.d(TAG, "DISPATCH IS RUNNING");
        if (((SyncApplication) getApplication()).isProvisioned()) {
            // The session check runs asynchronously and its success callback only logs; the
            // fragment is added right away without waiting for it.
            Utils.checkSession(new NativeSimpleCallback(SearchActivity.this) {
                @Override
                protected void onEnd(JSONObject data) throws JSONException {
                    Log.d(TAG, "Session check was successful");
                }
            });
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            // A new fragment is created on each call, including after recreation with a saved
            // state, and replace discards whatever the frame held under CUR_FRAG.
            Fragment frag = SearchResultFragment.newInstance();
            mFrag = ((SearchResultFragment) frag);
            ft.replace(R.id.content_frame, frag, CUR_FRAG);
            // commitAllowingStateLoss lets the commit go through even if the activity state was
            // already saved, at the cost of the transaction being lost if that state is restored.
            ft.commitAllowingStateLoss();
        } else {
            // This activity is not finished, so it stays beneath the sign-in screen with no
            // fragment and with mFrag null.
            Intent intent = new Intent(this, WebAuthInitialActivity.class);
            startActivity(intent);
        }
    }

    private void setupUi() {
        Log.d(TAG, "SETUPUI IS RUNNING");
        setContentView(R.layout.activity_search);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu options_menu) {
        // Runs each time the menu is prepared and relies on the action view set up in
        // onCreateOptionsMenu; both icon views must exist in the SearchView layout, as the lookups
        // are tinted directly.
        SearchView searchView =
                (SearchView) options_menu.findItem(R.id.search).getActionView();
        int searchImgId = androidx.preference.R.id.search_mag_icon; // I used the explicit layout ID of searchview's ImageView
        ImageView v = searchView.findViewById(searchImgId);
        v.setColorFilter(Color.GRAY); // to set magnifier color

        searchImgId = androidx.preference.R.id.search_close_btn;
        v = searchView.findViewById(searchImgId);
        v.setColorFilter(Color.GRAY); // to set close button color

        return super.onPrepareOptionsMenu(options_menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Create search component
        getMenuInflater().inflate(R.menu.options_menu, menu);
        SearchManager mSearchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        final MenuItem search = menu.findItem(R.id.search);
        final SearchView searchView = (SearchView) search.getActionView();
        // Integer.MAX_VALUE removes the default width cap so the field can take the whole toolbar
        // width.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        search.setVisible(true);
        // Expanding the item and turning off iconified mode show the text field at once instead of
        // a lone search icon.
        search.expandActionView();
        searchView.setIconifiedByDefault(false);
        searchView.setBackgroundResource(R.drawable.searchview_rounded);
        // Links the view to the searchable configuration the system holds for this activity's
        // component.
        searchView.setSearchableInfo(mSearchManager.getSearchableInfo(this.getComponentName()));
        AutoCompleteTextView searchTextView = searchView.findViewById(androidx.preference.R.id.search_src_text);

        try {

            // Reflection sets TextView's private cursor drawable resource to R.drawable.cursor;
            // any exception is swallowed and the default cursor stays.
            Field mCursorDrawableRes = TextView.class
                    .getDeclaredField("mCursorDrawableRes");

            mCursorDrawableRes.setAccessible(true);

            mCursorDrawableRes.set(searchTextView,
                    R.drawable.cursor);

        } catch (Exception e) {

        }
        EditText txtSearch = ((EditText)searchView.findViewById(androidx.preference.R.id.search_src_text));
        // Hint and typed text use the same dark gray color resource.
        txtSearch.setHintTextColor(this.getResources().getColor(com.github.omadahealth.lollipin.lib.R.color.dark_gray));
        txtSearch.setTextColor(this.getResources().getColor(com.github.omadahealth.lollipin.lib.R.color.dark_gray));

        search.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search field acts as back navigation: it pops one back-stack
                // entry if there is any, else closes the activity.
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    // backstack is not empty
                    getSupportFragmentManager().popBackStackImmediate();
                } else {
                    finish();
                }
                // Returning false vetoes the collapse, so the field stays expanded while the pop
                // or finish takes effect.
                return false;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Returning true lets the item expand.
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                callSearch(query);
                // Returning true tells the SearchView the query is handled, so it takes no default
                // submit action.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every text change, including clearing the field to an empty string, starts a
                // search, so results follow each keystroke.
                callSearch(newText);
                return true;
            }

            public void callSearch(String query) {
                Log.d(TAG, "Search keyword is triggered " + query);
                if (mFrag != null) {
                    mFrag.startSearch(query);
                }
            }

        });
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDialogDownloadSuccess(String dstPath, DownloadCompleteAction downloadCompleteAction) {
        // Handling of the downloaded file at dstPath for the requested completion action is left
        // to FileUtils, with this activity as context.
        FileUtils.handleDialogDownloadSuccess(SearchActivity.this, dstPath, downloadCompleteAction);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Re-evaluated on pause so a passcode set while this screen was open also protects the
        // preview the system takes when the app leaves the foreground.
        if (((SyncApplication) getApplication()).isPasscodeSet()) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }
}
