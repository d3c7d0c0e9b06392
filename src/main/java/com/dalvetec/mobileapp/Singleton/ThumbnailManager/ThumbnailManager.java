/*
 * Fetches, caches and decrypts two kinds of file thumbnails (thumb1 and thumb2), each with its own
 * pending list, recorded-id map and serial queue. A request first checks the local thumbnail path;
 * a missing one is queued by sync id and, after a short timer or an explicit trigger, the whole
 * pending batch goes to NativeApi to build one download request run as a ThumbDownloadTask. The
 * task calls back into thumbDownloadComplete, which splits the returned bytes using a text footer,
 * decrypts each slice into its thumbnail path and reports the processed sync ids to the listener.
 * The listener must be set before any download completes, because the completion path calls it
 * directly.
 */
package com.dalvetec.mobileapp.Singleton.ThumbnailManager;

import android.os.AsyncTask;
import android.util.Log;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.NetworkTasks.ThumbDownloadTask;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.SerialExecutor;
import com.dalvetec.mobileapp.models.WebPath;

import io.sentry.instrumentation.file.SentryFileOutputStream;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThumbnailManager implements ThumbDownloadTask.ThumbDownloadListener{
    /**
     * Log tag, taken from the runtime class name.
     */
    private String TAG = this.getClass().getSimpleName();

    /**
     * Lazily created shared instance returned by getInstance; the public constructor can still
     * make separate instances with their own state.
     */
    private static ThumbnailManager INSTANCE = null;
    /**
     * Byte size of the index footer at the end of every downloaded thumbnail payload.
     */
    private static int THUMBNAIL_FOOTER_LENGTH = 4096;

    /**
     * Sync ids already queued for download or found on disk; only the keys matter, and the value
     * is always "dummy". It is changed only inside runnables on mDownloaderSerialQueue, so checks
     * and updates run one after another.
     */
    private Map<Long, String> mRecordedThumbSyncIDList; //TODO: save to sharepreference when app terminated
    private Map<Long, String> mRecordedThumb2SyncIDList;

    /**
     * Serializes all thumb1 list and map work, including the timer-triggered fetches.
     */
    private SerialExecutor mDownloaderSerialQueue;
    /**
     * Runs payload decryption one payload at a time.
     */
    private SerialExecutor mDecryptSerialQueue;
    /**
     * Serializes all thumb2 list and map work.
     */
    private SerialExecutor mDownloader2SerialQueue;

    /**
     * Batch of {"syncid","pid"} objects waiting to be sent as a thumb1 download; it is replaced
     * with an empty array after each fetch.
     */
    private JSONArray mThumbDownloadingPendingList;
    private JSONArray mThumb2DownloadingPendingList;

    private ThumbManagerListener mlistener;

    /**
     * Synchronized so that two threads calling at once cannot both create an instance.
     */
    public static synchronized ThumbnailManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ThumbnailManager();
        }
        return INSTANCE;
    }

    public interface ThumbManagerListener {
        void thumbnailsDownloadComplete(ArrayList<Long> syncids);
    }

    public void setThumbManagerListener(ThumbManagerListener listener){
        mlistener = listener;
    }

    public ThumbnailManager() {
        mThumbDownloadingPendingList = new JSONArray();
        mRecordedThumbSyncIDList = new HashMap<Long, String>();
        mDownloaderSerialQueue = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mDownloader2SerialQueue = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mDecryptSerialQueue = new SerialExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        mThumb2DownloadingPendingList = new JSONArray();
        mRecordedThumb2SyncIDList = new HashMap<Long, String>();
    }

    /**
     * Takes the last THUMBNAIL_FOOTER_LENGTH bytes as UTF-8 text and parses them into
     * per-thumbnail ranges. For example, a 10000-byte payload gives a footer from bytes 5904 to
     * 9999. An empty payload, one shorter than the footer, or a decoding failure returns an empty
     * list, which the caller treats as a count mismatch.
     */
    private ArrayList<ArrayList<String>> extractFooter(byte[] data) {
        if (data.length > 0) {
            int totallen = data.length;
            if (totallen < THUMBNAIL_FOOTER_LENGTH) {
                SyncApplication.logwrite(TAG, "Download Thumbnail failed, data shorter than footer");
                return new ArrayList<ArrayList<String>>();
            }
            byte[] footerbytedata = Arrays.copyOfRange(data, totallen - THUMBNAIL_FOOTER_LENGTH, totallen);
            try {
                String footerstring = new String(footerbytedata, "UTF-8");
                Log.d(TAG, "footer string " + footerstring);
                return convertFooter(footerstring);
            } catch (UnsupportedEncodingException e) {
                SyncApplication.logwrite(TAG, "Download Thumbnail failed, extract footer failed");
            }
        }
        return new ArrayList<ArrayList<String>>();
    }

    /**
     * Parses text shaped like "[[0,512],[512,300]]" followed by NUL padding into
     * [["0","512"],["512","300"]]. It truncates at the first NUL, strips spaces, newlines and the
     * outer double brackets, splits on "],[" and then on commas. An empty footer yields one
     * sublist holding a single empty string.
     */
    private ArrayList<ArrayList<String>> convertFooter(String inputstring) {
        ArrayList<ArrayList<String>> result = new ArrayList<ArrayList<String>>();

        //trunc null byte
        int i = inputstring.indexOf(0); //hex 0
        // Drops the zero-filled padding after the footer text.
        if (i >= 0) { inputstring = inputstring.substring(0,i); }

        inputstring = inputstring.replace(" ", "");
        inputstring = inputstring.replace("\n", "");
        inputstring = inputstring.replace("[[", "");
        inputstring = inputstring.replace("]]", "");

        String[] components = inputstring.split("],\\[");

        for (String component:components) {
            String[] values = component.split(",");
            List<String> list = Arrays.asList(values);
            ArrayList subarray = new ArrayList<String>(list);
            result.add(subarray);
        }
        return result;
    }

    /**
     * Cuts one thumbnail out of the combined payload using range[0] as the offset and range[1] as
     * the length, then writes it to a temp file and hands it to NativeApi for decryption into
     * thumbpath. Every failure is logged and returned from, with no result reported to the caller.
     */
    private void decryptThumbnail(byte[] data, ArrayList<String> range, long syncid, String thumbpath) {
        if (range.size() < 2) {
            //TODO should removed corrupted thumbnails from downloadinglist
            SyncApplication.logwrite(TAG, "Decrypt thumbnail failed, data range is invalid.");
            return;
        }

        Log.d(TAG, "data range is " + range);
        //decrypt
        int offset = 0;
        int length = 0;
        try {
            offset = Integer.parseInt(range.get(0).trim());
            length = Integer.parseInt(range.get(1).trim());
        } catch (NumberFormatException nfe) {
            SyncApplication.logwrite(TAG, "Decrypt thumbnail failed, range not numeric: "+ range);
            return;
        }

        // The bound is written as offset > data.length - length so that offset + length cannot
        // overflow. For example, with 10000 bytes, offset 9800 and length 300, 9800 > 9700 is
        // rejected.
        if (offset < 0 || length < 0 || offset > data.length - length) {
            SyncApplication.logwrite(TAG, "Decrypt thumbnail failed, range out of bounds: "+ range);
            return;
        }

        byte[] thumbbytes = Arrays.copyOfRange(data, offset, offset+length);

        //write data to temp file
        File tempfile = new File(thumbpath + "-tmp");
        // The temp file sits next to the target, so the target's directories are created here
        // before the write.
        tempfile.getParentFile().mkdirs();

        try {
            // The output stream is wrapped by Sentry's file instrumentation around a plain
            // FileOutputStream.
            BufferedOutputStream os = new BufferedOutputStream(SentryFileOutputStream.Factory.create(new FileOutputStream(tempfile.getPath()),tempfile.getPath()));
            os.write(thumbbytes);
            os.flush();
            os.close();

            // The temp file is deleted only after this call succeeds; on IOException or
            // JSONException the method returns before reaching the delete.
            NativeApi.fileproviderDecryptFile(syncid, tempfile.getPath(), thumbpath);

            Log.d(TAG, "Decrypt thumbnail succeeded. " + thumbpath);
            tempfile.delete();

        } catch (IOException e) {
            SyncApplication.logwrite(TAG, "Decrypt thumbnail failed, writing decrypted data to file. " + e.getLocalizedMessage());
            return;
        }
        catch (JSONException jsonException) {
            SyncApplication.logwrite(TAG, "Decrypt thumbnail failed, decrypting data");
            return;
        }
    }

    //get thumb1
    public String getThumbnail(final WebPath file) {
        //assume webpath valid
        String localpath = file.getThumb1FileUrl().replace("file://", "");
        // The disk check runs synchronously on the caller's thread. The sync id is also recorded,
        // on the thumb1 queue, so that later download requests for it are skipped.
        if (new File(localpath).exists()) {
            mDownloaderSerialQueue.execute(new Runnable() {
                @Override
                public void run() {
                    mRecordedThumbSyncIDList.put(file.getSyncId(), "dummy");
                }
            });
            return file.getThumb1FileUrl();
        } else { //thumb not found on disk, download
            // Returns null at once in this branch; the caller learns that the file arrived through
            // the listener.
            if (file.hasThumb1()) {
                addtoDownloadThumb1(file.getSyncId(), file.getPid());
            }
            return null;
        }
    }

    //get thumb2
    public String getThumbnail2(final WebPath file) {
        //assume webpath valid
        String localpath = file.getThumb2FileUrl().replace("file://", "");
        // Same pattern as getThumbnail, using the thumb2 path, map and queue.
        if (new File(localpath).exists()) {
            mDownloader2SerialQueue.execute(new Runnable() {
                @Override
                public void run() {
                    mRecordedThumb2SyncIDList.put(file.getSyncId(), "dummy");
                }
            });
            return file.getThumb2FileUrl();

        } else {//thumb not found on disk, download
            if (file.hasThumb2()) {
                addtoDownloadThumb2(file.getSyncId(), file.getPid());
            }
            return null;
        }
    }

    //add thumb download task to thumb downloader queue
    private void addtoDownloadThumb1(final long syncid, final long pid) {
        // All work runs on the thumb1 queue. A new sync id is appended to the pending list and
        // recorded, and a duplicate is skipped. Every call, duplicate or not, starts a new
        // one-shot Timer.
        mDownloaderSerialQueue.execute(new Runnable() {
            @Override
            public void run() {
                if (mRecordedThumbSyncIDList.keySet().contains(syncid)) {
                    //already recorded download the item
                } else {
                    //record syncid and go on
                    //save in pending list
                    try {
                        JSONObject data = (new JSONObject()).put("syncid", syncid).put("pid", pid);

                        mThumbDownloadingPendingList.put(data);
                        mRecordedThumbSyncIDList.put(syncid, "dummy");

                        //keep queue size = 25
                        if (mThumbDownloadingPendingList.length() > 25) {
                            long leadingid = mThumbDownloadingPendingList.getJSONObject(0).getLong("syncid");
                            mRecordedThumbSyncIDList.remove(leadingid);
                            mThumbDownloadingPendingList.remove(0);
                        }

                    } catch (JSONException e) {
                        SyncApplication.logwrite(TAG, "Adding thumbnail1 download task to pending failed. syncid " + syncid);
                    }
                }

                //if no more task in 1 sec, trigger the fetch
                Timer timer = new Timer();
                // After 1 s the timer posts a fetch back onto the same queue. The first such fetch
                // sends the whole batch and resets the list; fetches from later timers then find
                // an empty list and return at once.
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        mDownloaderSerialQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                fetchThumbnails1();
                                // Resetting here is safe because fetchThumbnails1 has already
                                // passed the list to NativeApi and returned.
                                mThumbDownloadingPendingList = new JSONArray(); //clear the list
                            }
                        });
                    }
                };
                timer.schedule(task, 1000);
            }
        });
    }

    private void addtoDownloadThumb2(final long syncid, final long pid) {
        // Mirrors addtoDownloadThumb1 for thumb2, but with a 500 ms delay and no cap on the batch
        // size.
        mDownloader2SerialQueue.execute(new Runnable() {
            @Override
            public void run() {
                if (mRecordedThumb2SyncIDList.keySet().contains(syncid)) {
                    //already recorded download the item
                } else { //record syncid and go on
                    //save in pending list
                    try {
                        JSONObject data = (new JSONObject()).put("syncid", syncid).put("pid", pid);

                        mThumb2DownloadingPendingList.put(data);
                        mRecordedThumb2SyncIDList.put(syncid, "dummy");

                    } catch (JSONException e) {
                        SyncApplication.logwrite(TAG, "Adding thumbnail2 download task to pending failed. syncid " + syncid);
                    }
                }

                //if no more task in 0.5 sec, trigger the fetch
                Timer timer = new Timer();
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        mDownloader2SerialQueue.execute(new Runnable() {
                            @Override
                            public void run() {
                                fetchThumbnails2();
                                mThumb2DownloadingPendingList = new JSONArray(); //clear the list
                            }
                        });
                    }
                };
                timer.schedule(task, 500);
            }
        });
    }

    /**
     * Prefetches thumb1 for the eight positions from position to position + 7, skipping index 0
     * and any index at or past the item count. The count is queried again on every iteration. For
     * example, position 0 with a count of 5 requests indexes 1 to 4.
     */
    public void fetchingMoreThumb1(long pid, int position, int synctype, int sortby) {
        //prefetch the thumbnails of the next items, skipping position 0
        int prefetchnum = 8;
        for (int i = position; i < position + prefetchnum; i++) {
            try {
                int max = (int) NativeApi.numPathItems(pid, synctype, sortby).getLong("count");

                if (i < max && i > 0) {
                    WebPath file = NativeApi.getPathItem(pid, i, synctype, sortby);
                    // getThumbnail also checks hasThumb1, so this check only saves that call.
                    if ((file != null) && (file.hasThumb1())) {
                        getThumbnail(file);
                    }
                }
            } catch (JSONException e) {
                SyncApplication.logwrite(TAG, "Failed to fetch webpath in fetching more thumbs");
            }
        }
    }

    public void clearCache() {
        // Each map is cleared on its own queue, so the clear happens after any add already queued.
        // The pending lists are left as they are.
        mDownloaderSerialQueue.execute(new Runnable() {
            @Override
            public void run() {
                mRecordedThumbSyncIDList.clear();
            }
        });

        mDownloader2SerialQueue.execute(new Runnable() {
            @Override
            public void run() {
                mRecordedThumb2SyncIDList.clear();
            }
        });

    }

    public void triggerFetch() {
        // Sends the current thumb1 batch without waiting for a timer; an empty batch stops inside
        // fetchThumbnails1.
        mDownloaderSerialQueue.execute(new Runnable() {
            @Override
            public void run() {
                if (mThumbDownloadingPendingList.length() >= 0) {
                    fetchThumbnails1();
                    mThumbDownloadingPendingList = new JSONArray(); //clear the list
                }
            }
        });
    }

    public void triggerFetchThumb2() {
         // Same as triggerFetch, for thumb2.
         mDownloader2SerialQueue.execute(new Runnable() {
             @Override
             public void run() {
                 if (mThumb2DownloadingPendingList.length() >= 0) {
                     fetchThumbnails2();
                     mThumb2DownloadingPendingList = new JSONArray(); //clear the list
                 }

             }
         });
    }

    /**
     * NativeApi turns the pending list, with mode 1, into a POST body ("fetchthumbinput"), a "url"
     * and a "downloadinglist". The task is started only if that list is non-empty. A JSON error is
     * logged and the batch is lost, because the callers still reset the pending list.
     */
    private void fetchThumbnails1() {
        if (mThumbDownloadingPendingList.length() == 0) {return;}
        try {
            JSONObject thumbinput = NativeApi.getThumbnailDownloadInput(mThumbDownloadingPendingList, 1);
            SyncApplication.logwrite(TAG, "thumbinput "+ thumbinput);
            String postinput = thumbinput.getString("fetchthumbinput");
            String url = thumbinput.getString("url");
            JSONArray downloadinglist = thumbinput.getJSONArray("downloadinglist");
            if (downloadinglist.length() > 0) {
                // This instance becomes the task's listener, so results arrive in
                // thumbDownloadComplete.
                ThumbDownloadTask thumbTask = new ThumbDownloadTask(postinput, url, downloadinglist);
                thumbTask.listener = this;
                thumbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }
        } catch (JSONException e) {
            SyncApplication.logwrite(TAG,"Failed to fetch thumbnails, JSON Error: " + e.toString() + mThumbDownloadingPendingList);
        }
    }

    private void fetchThumbnails2() {
        if (mThumb2DownloadingPendingList.length() == 0) {return;}
        try {
            // Same flow as fetchThumbnails1, using the thumb2 batch and mode 0.
            JSONObject thumbinput = NativeApi.getThumbnailDownloadInput(mThumb2DownloadingPendingList, 0);
            Log.d(TAG, "thumbInput: " + thumbinput.toString());
            String postinput = thumbinput.getString("fetchthumbinput");
            String url = thumbinput.getString("url");
            JSONArray downloadinglist = thumbinput.getJSONArray("downloadinglist");

            if (downloadinglist.length() > 0) {
                ThumbDownloadTask thumbTask = new ThumbDownloadTask(postinput, url, downloadinglist);
                thumbTask.listener = this;
                thumbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            }

        } catch (JSONException e) {
            SyncApplication.logwrite(TAG,"Failed to fetch thumbnails, JSON Error: " + e.toString());
        }
    }

    /**
     * A null payload is ignored without calling the listener. Otherwise footer entry i is matched
     * by index to downloadlist entry i, and that entry must hold "syncid" and "thumbpath". If the
     * counts differ, nothing is decrypted and the listener is not called.
     */
    @Override
    public void thumbDownloadComplete(final byte[] bytedata, final JSONArray downloadlist) {
        if (bytedata != null ) {
            SyncApplication.logwrite(TAG, "got thumbdata");
            // Running on the decrypt queue keeps each payload's file writes and decryptions from
            // overlapping with those of other payloads.
            mDecryptSerialQueue.execute(new Runnable() {
                @Override
                public void run() {
                    ArrayList<ArrayList<String>> footer = extractFooter(bytedata);
                    //decrypt thumbnail
                    if (footer.size() == downloadlist.length()) {
                        ArrayList<Long> thumbsyncids = new ArrayList<Long>();
                        for (int i=0; i < footer.size(); i++) {
                            try {
                                JSONObject item = downloadlist.getJSONObject(i);
                                long syncid = item.getLong("syncid");
                                String thumbpath = item.getString("thumbpath"); //TODO: validate can be used to download thumb again in case decrypt failed, still show 0.5k
                                ArrayList<String> rangestring = footer.get(i);
                                decryptThumbnail(bytedata, rangestring, syncid, thumbpath);
                                // decryptThumbnail returns no result, so the id is added whether
                                // or not a file was written. Only entries whose JSON lookup fails
                                // are left out.
                                thumbsyncids.add(syncid);

                            } catch (JSONException e) {
                                SyncApplication.logwrite(TAG,"Decrypt thumb failed. Getting info from downloadlist");
                            }
                        }
                        // This call is made from inside the decrypt-queue runnable, and mlistener
                        // must already be set.
                        mlistener.thumbnailsDownloadComplete(thumbsyncids);
                    }
                }
            });
        }
    }
}
