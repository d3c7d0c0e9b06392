/*
 * Preference screen for saving shared files into Sync. It lists each incoming file as a renamable
 * row and adds a row for picking the destination folder. onCreatePreferences reads the items
 * passed to newInstance, defaults the destination to the root sync folder, builds a destination
 * category and a file category, and fills them through loadingFiles. Tapping the destination row
 * opens ImportFileFragment, which reports the chosen folder back through onFolderSelection.
 * Renames and the chosen folder id are pushed to the host through SaveToSyncListener, which must
 * be set with setmSavetosyncListener before the destination row is used.
 */
package com.dalvetec.mobileapp.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import com.dalvetec.mobileapp.R;
import com.dalvetec.mobileapp.models.ShareToSyncUploadItem;
import com.dalvetec.mobileapp.models.UserConf;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.Utils;
import com.dalvetec.mobileapp.widgets.SaveSaveToDestPreference;
import com.dalvetec.mobileapp.widgets.SaveToSyncRow;
import com.dalvetec.mobileapp.widgets.ShareDestButton;

import java.util.ArrayList;

public class SaveToSyncFragment extends PreferenceFragmentCompat
    implements ImportFileFragment.SaveToSyncOnFolderSelectionListener, ShareDestButton.destOnClickListener {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Holds this fragment as the folder-selection listener that destOnClick hands to
     * ImportFileFragment.
     */
    private ImportFileFragment.SaveToSyncOnFolderSelectionListener mself;
    private PreferenceCategory mPreferenceCategoryFiles;
    private PreferenceCategory mPreferenceCategoryDest;
    private Preference msavetoPreference;
    /**
     * Passed whole to the host by updateUploadList. A rename changes the item in place, so the
     * host and this fragment see the same objects.
     */
    private ArrayList<ShareToSyncUploadItem> mList;
    /**
     * Destination folder id. It defaults to the root sync id, or to 0 when no UserConf exists.
     */
    private long mSavedPid;
    private String mFolderName;
    private UserConf mUserConf;

    public SaveToSyncFragment() { }

    private SaveToSyncListener mSavetosyncListener;
    public interface SaveToSyncListener {
        public void setToolBarVisible(boolean visible);
        public void updateHomeId(int id);
        public void updateUploadList(ArrayList<ShareToSyncUploadItem> save100);
        public void updatePid(long pid);
    }

    @Override
    public void onFolderSelection(long pid, String name) {
        // Choosing the root folder shows the label "Sync folder" rather than the name the picker
        // supplied. The host is told the new id without a null check on the listener.
        mSavedPid = pid;
        if (pid == mUserConf.getRootSyncId()) {
            mFolderName = "Sync folder";
        } else {
            mFolderName = name;
        }
        msavetoPreference.setSummary(mFolderName);
        mSavetosyncListener.updatePid(mSavedPid);
    }
    @Override
    public void setFooterVisibility(boolean visible){
        /*
         * Action the change of the visibility of the footer
         */
        if(mSavetosyncListener!=null){
            mSavetosyncListener.setToolBarVisible(visible);
        }
    }
    @Override
    public void resetHomeID(){
        /*
         * Reset the home fragment identifier
         */
        if(mSavetosyncListener!=null){
            mSavetosyncListener.updateHomeId(0);
        }
    }

    public static SaveToSyncFragment newInstance(ArrayList<ShareToSyncUploadItem> list) {

        SaveToSyncFragment fragment = new SaveToSyncFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("files", list);
        fragment.setArguments(args);
        return fragment;
    }

    public void setmSavetosyncListener(SaveToSyncListener listener) {
        mSavetosyncListener = listener;
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        mUserConf = UserConf.getLatestInstance();
        // Reading the root id needs a UserConf, so a missing config falls back to 0.
        mSavedPid = mUserConf != null ? mUserConf.getRootSyncId() : 0;
        mFolderName = "Sync folder";
        mself = this;
        if (getArguments() != null) {
            mList = getArguments().getParcelableArrayList("files");
        }

        // Preference values for this screen are kept in a separate "saveToSync" shared-preferences
        // file.
        getPreferenceManager().setSharedPreferencesName("saveToSync");
        // Without a UserConf, the screen stays empty and loadingFiles never runs.
        if (UserConf.getLatestInstance() == null){
            Toast.makeText(getActivity(), R.string.error_userconf_fail, Toast.LENGTH_LONG).show();
            return;
        }
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.pref_empty);
        PreferenceScreen root = getPreferenceScreen();

        // The destination category is added before the file list so that it appears first on
        // screen.
        PreferenceCategory cat_dest = new PreferenceCategory(root.getContext());
        cat_dest.setTitle(R.string.pref_sharetoSync_destination);
        root.addPreference(cat_dest);
        PreferenceCategory cat_filelist = new PreferenceCategory(root.getContext());
        cat_filelist.setTitle(R.string.pref_sharetoSync_uploadfiles);
        root.addPreference(cat_filelist);
        mPreferenceCategoryFiles = cat_filelist;
        mPreferenceCategoryDest = cat_dest;
        loadingFiles();
        setPreferenceScreen(root);
    }
    /**
     * Matches any name containing a slash or a backslash: "a/b.txt" and "a\b.txt" return true, and
     * "ab.txt" returns false.
     */
    public boolean isInValid(String name) {
        //file name contains a slash or backslash
        return  name.matches(".*[\\\\/].*");
    }
    /**
     * Expects mList to be non-null, so newInstance must have supplied the "files" argument. Each
     * item becomes a row with an icon chosen from its name and a click handler that opens a rename
     * dialog. The destination row is added after the loop.
     */
    public void loadingFiles() {
        for (int i = 0; i < mList.size(); i++) {
            final ShareToSyncUploadItem item =mList.get(i);
            String name = item.getName();
            int iconId = FileUtils.getFileIconId(name);
            final SaveToSyncRow savetosyncpreference = new SaveToSyncRow(getContext());
            savetosyncpreference.setTitle(name);
            savetosyncpreference.setIcon(iconId);
            savetosyncpreference.setSaveToSyncListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    final EditText edittext = new EditText(getContext());
                    // Padding values are given in pixels.
                    edittext.setPadding(70,10,50,30);
                    edittext.setText(item.getName());
                    alertDialog.setMessage("Enter the file name:");
                    alertDialog.setTitle("Rename");
                    alertDialog.setView(edittext);

                    alertDialog.setPositiveButton("Rename", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which) {
                            // An accepted name updates both the item and the row title, then sends
                            // the whole list to the host.
                            String name = edittext.getText().toString();
                            if (!isInValid(name)) {
                                item.setName(name);
                                savetosyncpreference.setTitle(name);
                                if (mSavetosyncListener != null) {
                                    mSavetosyncListener.updateUploadList(mList);
                                }
                                return;
                            }
                            // file name too long
                            if (name.length() >= Utils.MAX_FILENAME_B64_LENGTH){
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                alertDialog.setMessage(
                                    String.format(getString(R.string.error_rename_too_long_error)));
                                alertDialog.setTitle(getString(R.string.dialog_rename_title));
                                alertDialog.setPositiveButton(R.string.button_close, null);
                                alertDialog.show();
                                return;
                            }
                            // file name contains illegal character
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                            alertDialog.setMessage(
                                String.format(getString(R.string.error_rename_illegal_char_error)));
                            alertDialog.setTitle(getString(R.string.dialog_rename_title));
                            alertDialog.setPositiveButton(R.string.button_close, null);
                            alertDialog.show();
                            return;
                        }
                    });

                    alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
            });
            if (getActivity() != null) {
                // File rows are posted to the UI thread, while the destination row below is added
                // directly. If the fragment has no activity yet, no file rows are added at all.
                getActivity().runOnUiThread(new Runnable() {
                   @Override
                    public void run() {
                       mPreferenceCategoryFiles.addPreference(savetosyncpreference);
                   }
                });
            }
        }
        SaveSaveToDestPreference savetosyncDestPreference = new SaveSaveToDestPreference(getContext());
        savetosyncDestPreference.setTitle(R.string.share_reqs_foldername);
        savetosyncDestPreference.setSummary(mFolderName);
        savetosyncDestPreference.setDestClickListener(this);
        // The widget layout supplies the button that triggers destOnClick through the click
        // listener set above.
        savetosyncDestPreference.setWidgetLayoutResource(R.xml.pref_share_dest_button);
        msavetoPreference = savetosyncDestPreference;
        mPreferenceCategoryDest.addPreference(savetosyncDestPreference);
    }

    @Override
    public void destOnClick() {
        // Opens the picker at the root sync folder, whatever folder is currently chosen.
        ImportFileFragment fragment = ImportFileFragment.newInstance(mUserConf.getRootSyncId());
        try {
            if (mSavetosyncListener != null) {
                // Hides the host toolbar while the picker covers importfile_frame.
                mSavetosyncListener.setToolBarVisible(false);
            }
            // commit returns the back-stack entry id. That id is given to the host and to the
            // picker as the home fragment identifier, and resetHomeID later sets it back to 0.
            int num =  getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.frag_enter, R.anim.frag_exit,
                    R.anim.frag_pop_enter, R.anim.frag_pop_exit)
                .replace(R.id.importfile_frame, fragment, "current_fragment")
                .addToBackStack(fragment.getClass().getSimpleName())
                .commit();
            mSavetosyncListener.updateHomeId(num);
            fragment.setHomeFragmentIdentifier(num);
            // The picker calls onFolderSelection on this fragment once a folder is chosen.
            fragment.setmOnFolderSelectionListener(mself);
        } catch (ClassCastException e) {
            Log.d(TAG, "Can't get the fragment manager with this");
        }
    }
}
