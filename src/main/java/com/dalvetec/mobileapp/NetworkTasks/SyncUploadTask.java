/*
 * Uploads one local file in the background as a series of payload files that native code prepares,
 * posting each payload to a server URL. prepareUpload gets thumbnail settings, payload paths and
 * the upload URL from NativeApi, which fills payloadArray and totalPayloadSize. doInBackground
 * then calls startUpload repeatedly; each call takes the first payload, streams it and deletes it.
 * The x-cachekey header from each response is carried into the next request through
 * mResponseCachekey. The final status is turned into listener callbacks or SyncUploadManager
 * calls, and cancelTask stops the loops by clearing shouldContinue.
 */
package com.dalvetec.mobileapp.NetworkTasks;

import android.os.AsyncTask;
import android.util.Base64;

import com.dalvetec.mobileapp.NativeApi;
import com.dalvetec.mobileapp.Singleton.SyncUploadManager.SyncUploadManager;
import com.dalvetec.mobileapp.SyncApplication;
import com.dalvetec.mobileapp.models.ErrorHandler;
import com.dalvetec.mobileapp.utils.FileUtils;
import com.dalvetec.mobileapp.utils.Thumbnail;

import io.sentry.instrumentation.file.SentryFileInputStream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncUploadTask extends AsyncTask<String, Integer, String> {
    private String TAG = this.getClass().getSimpleName();
    /**
     * Percentage from 0 to 100 across all payloads, computed from completedtotal and
     * totalPayloadSize.
     */
    private int progress = 0;
    /**
     * Absolute path of the thumbnail copy in the temp dir, set by prepareUpload; stays empty when
     * no thumbnail was made.
     */
    private String thumb1 ="";
    /**
     * Cleared by cancelTask; both the payload loop in doInBackground and the byte loop in
     * startUpload check it, so cancelling takes effect between writes.
     */
    private boolean shouldContinue = true;
    private boolean hasError = false;
    /**
     * Queue consumed from the front by startUpload; doInBackground keeps uploading until it is
     * empty.
     */
    private ArrayList<PayloadWrapper> payloadArray = new ArrayList<>();
    /**
     * Sum of all payload file sizes; zero until prepareUpload measures them, which getSizeHuman
     * reports as "Loading...".
     */
    private long totalPayloadSize = 0;
    /**
     * Bytes written across all payloads so far; it is never reset between payloads, so progress is
     * cumulative for the whole file.
     */
    private long completedtotal = 0;
    /**
     * x-cachekey value from the previous response, sent on the next request in place of the dedup
     * header.
     */
    private String mResponseCachekey = "";
    /**
     * Time of the last throttled progress callback; starting at 0 makes the first callback fire
     * immediately.
     */
    private long timestamp = 0;
    private String mErrormsg = "";

    public enum UploadType {
        DocumentProvider,
        Other
    }

    /**
     * Outcome of prepareUpload and startUpload; doInBackground maps each value to an error message
     * or a manager call.
     */
    private enum UploadStatus {
        SUCCESS,
        FILE_NOT_EXIST,
        CREATE_PAYLOAD_FAILED,
        NO_MEMORY,
        NO_SPACE,
        WAITING,
        OTHER_ERROR,
        MISSING_BLOB_CHUNK
    }

    /**
     * One payload file; its size is measured once during preparation and later used as the fixed
     * streaming length of its request.
     */
    private class PayloadWrapper {
        private String mPayloadpath;
        private long mPayloadSize;
        private String mDedupCachekey;

        private PayloadWrapper(String path, String cachekey) {
            mPayloadpath = path;
            mDedupCachekey = cachekey;
        }
    }

    private String mFilePath;
    private String mLabel;
    private long mPid;
    public SyncFileUploadListener mlistener;
    private String uploadurl;
    private String BGUPLOAD_BOUNDARY = "----HcugCKAwZ9BAGmAt3Vifkp3nruIfY7bbnOXF";
    /**
     * Content-Type value announcing multipart form data with the boundary above; the request body
     * is the payload file's bytes as they are.
     */
    private String BGUPLOAD_HEADER = "multipart/form-data; boundary="+BGUPLOAD_BOUNDARY;


    public SyncUploadTask(String filePath, String label, long pid) {
        mFilePath = filePath;
        mLabel = label;
        mPid = pid;
    }

    public int getProgress() {
        return progress;
    }

    /**
     * Scales by powers of 1024, e.g. 1536 bytes gives exp 1, prefix K and "1.5 KB"; 5,000,000
     * bytes gives exp 2, prefix M and about "4.8 MB". The default locale may use a comma as the
     * decimal separator.
     */
    public String getSizeHuman() {
        if(totalPayloadSize == 0) {
            return "Loading...";
        }
        int unit = 1024;
        if (totalPayloadSize < unit) return totalPayloadSize + " B";
        int exp = (int) (Math.log(totalPayloadSize) / Math.log(unit));
        String pre = "" + ("KMGTPE").charAt(exp-1);
        return String.format(Locale.getDefault(),"%.1f %sB", totalPayloadSize / Math.pow(unit, exp), pre);
    }

    public String getLabel() {
        return mLabel;
    }

    public String getRealFile() {
        return mFilePath;
    }

    public long getPid() {
        return mPid;
    }

    /**
     * String.hashCode widened to long, so values stay in int range and different paths can share
     * an ID.
     */
    public long getHashID() {
        return mFilePath.hashCode();
    }

    public interface SyncFileUploadListener {
        void updateProgress(String path, int progress);
        void UploadCompleted(String path);
    }

    public void setUploadListener(SyncFileUploadListener mlistener) {
        this.mlistener = mlistener;
    }

    public void setThumb1(String thumb1) {
        this.thumb1 = thumb1;
    }

    public String getThumb1() {
        return this.thumb1;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    /**
     * Checks that the file exists, makes a thumbnail, and asks native code to build the payload
     * files and return their paths and the upload URL; only a JSONException from the native
     * replies counts as failure here.
     */
    private UploadStatus prepareUpload() {
        File fullfile = new File(mFilePath);

        if (!fullfile.exists()) {
            // file doesn't exist.
            SyncApplication.log(TAG, "Failed to upload file, file doesn't exist. " + mFilePath);
            return UploadStatus.FILE_NOT_EXIST;
        }

        File tempDir = SyncUploadManager.getInstance().getTempDir();
        // A random UUID names both the payload base file handed to native code and the thumbnail
        // copy stored beside it as "<uuid>-thumb".
        String fileid = UUID.randomUUID().toString();
        File tempFile = new File(tempDir, fileid);

        try {
            JSONObject thumbparam = NativeApi.getThumbParams();
            // Width and height both use thumb1size, so the thumbnail is bounded by a square.
            String thumb_file1 = Thumbnail.make(mFilePath, thumbparam.getInt("thumb1size"),
                    thumbparam.getInt("thumb1size"), true, thumbparam.getInt("thumb1quality") );
            if(!thumb_file1.isEmpty()) {
                File thumburi = new File(SyncUploadManager.getInstance().getTempDir(), fileid + "-thumb");
                try {
                    FileUtils.copy(new File(thumb_file1), thumburi);
                }catch (IOException copyFailed) {
                    //copy thumbnails failed
                    SyncApplication.logwrite(TAG, "Failed to copy thumbnails, continue");
                }
                thumb1 = thumburi.getAbsolutePath();
            }
            if(!tempDir.exists()) {
                SyncApplication.logwrite(TAG, "tmpdir not exist");
            }
            // Native code receives the original thumbnail path, not the copy in the temp dir.
            JSONObject payloadresponse = NativeApi.multiUploadInfo( mPid, mFilePath, tempFile.getAbsolutePath(), mLabel, thumb_file1);

            JSONArray payloadpaths = payloadresponse.getJSONArray("payloadpath");
            for (int i= 0; i < payloadpaths.length(); i++) {
                // Each entry supplies a path and a dedupcachekey; a missing key becomes an empty
                // string through getStringWrapper.
                JSONObject payload = payloadpaths.getJSONObject(i);
                PayloadWrapper wrapper = new PayloadWrapper(
                        getStringWrapper(payload, "path"),
                        getStringWrapper(payload, "dedupcachekey")
                );
                File temp = new File(wrapper.mPayloadpath);
                // File.length returns 0 for a missing path, so such a payload adds nothing to the
                // total.
                wrapper.mPayloadSize = temp.length();
                SyncApplication.log(TAG, "payload " + wrapper.mPayloadpath +" size " + temp.length());
                totalPayloadSize += temp.length();
                payloadArray.add(wrapper);
            }
            uploadurl = payloadresponse.getString("uploadurl");
        } catch (JSONException e) {
            // The file size is converted to mebibytes before comparison with the free space, e.g.
            // 209,715,200 bytes becomes 200.0, and NO_SPACE is reported only when free space is
            // below it.
            SyncApplication.log(TAG, "Failed to create payload array. " + e.toString());
            long fileSize = fullfile.length();
            if (FileUtils.freeSpaceAvailable() < fileSize / (1024.0f*1024.0f)) {
                return UploadStatus.NO_SPACE;
            } else {
                return UploadStatus.CREATE_PAYLOAD_FAILED;
            }
        }
        return UploadStatus.SUCCESS;
    }

    /**
     * Returns an empty string instead of throwing when the key is absent or its value cannot be
     * read as a string.
     */
    private String getStringWrapper(JSONObject obj, String key) {
        try {
            return obj.getString(key);
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Notifies the listener at most once every 500 ms; the timestamp only moves when a listener is
     * set.
     */
    private void updateProgressWrapper() {
        long now = System.currentTimeMillis();
        if (now - timestamp > 500) { // ms
            if (this.mlistener!= null) {
                this.mlistener.updateProgress(mFilePath, progress);
                timestamp = now;
            }
        }
    }

    /**
     * Sends exactly one payload, the head of payloadArray, and reports how the server answered.
     */
    private UploadStatus startUpload() {


        if( payloadArray == null ) {
            SyncApplication.log(TAG, "Error: Payload array is not created. " + mFilePath);
            return UploadStatus.CREATE_PAYLOAD_FAILED;
        }
        String filepath = "";
        try {
            String fileUploadUrl = uploadurl;
            // start uploading
            if (payloadArray.size() == 0) {
                SyncApplication.log(TAG, "Failed to upload file. Payload array is empty");
                return UploadStatus.CREATE_PAYLOAD_FAILED;
            } else if (payloadArray.size() == 1) {
                // this is the last part of the file. call multichunkPutInfo api to get the put url.
                SyncApplication.log(TAG, "Uploading last chunk " + payloadArray);
                JSONObject putresponse = NativeApi.multichunkPutInfo();
                fileUploadUrl = putresponse.getString("puturl");
                SyncApplication.log(TAG, "put url " + fileUploadUrl);
            }

            // The payload is dequeued before sending, so a failed payload is not retried by this
            // task, and the finally block deletes its file.
            PayloadWrapper wrapper = payloadArray.remove(0);
            // the payload file is deleted when this method returns
            filepath = wrapper.mPayloadpath;

            HttpURLConnection conn = (HttpURLConnection) (new URL(fileUploadUrl).openConnection());

            int bytesread, bytesavailable, buffersize;
            byte[] buffer;
            int maxbuffersize = 1024 * 4;

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestMethod("POST");

            conn.setRequestProperty("Content-Type", BGUPLOAD_HEADER);
            // The dedup key is wrapped as the JSON {"btFILE" : "<key>"} and Base64-encoded without
            // line breaks. A response key from the previous request overwrites this header, so
            // only one x-cachekey is sent.
            if (!wrapper.mDedupCachekey.isEmpty())
                conn.setRequestProperty("x-cachekey", Base64.encodeToString(String.format("{\"btFILE\" : \"%s\"}", wrapper.mDedupCachekey).getBytes("UTF-8"), Base64.NO_WRAP));
            if (!mResponseCachekey.isEmpty())
                conn.setRequestProperty("x-cachekey", mResponseCachekey);

            // The body length is fixed to the size measured in prepareUpload; if a different
            // number of bytes is written, HttpURLConnection fails the request.
            conn.setFixedLengthStreamingMode(wrapper.mPayloadSize);
            DataOutputStream outputStream = new DataOutputStream(conn.getOutputStream());

            File uploadfile = new File(filepath);
            buffersize = maxbuffersize;
            buffer = new byte[maxbuffersize];
            // Sentry's factory wraps the stream so the file reads are instrumented.
            FileInputStream fileInputStream = SentryFileInputStream.Factory.create(new FileInputStream(uploadfile), uploadfile);
            bytesread = fileInputStream.read(buffer, 0, buffersize);
            try {
                // Stops at end of file or on cancellation, whichever comes first.
                while (bytesread > 0 && shouldContinue) {
                    try {
                        outputStream.write(buffer, 0, bytesread);
                        completedtotal += bytesread;
                        if(mlistener != null) {
                            // Progress is cumulative, e.g. 2,500 of 10,000 total bytes gives 25;
                            // it is only computed while a listener is attached.
                            progress = (int) (completedtotal * 100 / totalPayloadSize);
                            updateProgressWrapper();
                        }
                    } catch (OutOfMemoryError e) {
                        SyncApplication.log(TAG, "Upload Failed: out of memory");
                        // Running out of memory during a write is reported as NO_MEMORY rather
                        // than a general failure.
                        return UploadStatus.NO_MEMORY;
                    }
                    bytesavailable = fileInputStream.available();
                    buffersize = Math.min(bytesavailable, maxbuffersize);
                    bytesread = fileInputStream.read(buffer, 0, buffersize);
                }
            } catch (Exception e) {
                SyncApplication.log(TAG, "Failed to upload file. " + e.toString());
                return UploadStatus.OTHER_ERROR;
            }

            // Reading the response code completes the request and fills in the response headers
            // read next.
            int serverResponseCode = conn.getResponseCode();
            // Becomes an empty string when the response carries no x-cachekey header, so the next
            // call sends no response cache key.
            mResponseCachekey = getHeaderFieldIgnoreCase(conn, "x-cachekey");
            if (mResponseCachekey == null) mResponseCachekey = "";
            String serverResponseMessage = conn.getResponseMessage();

            SyncApplication.log(TAG, "server response code "+serverResponseCode);
            SyncApplication.log(TAG, "server response msg "+serverResponseMessage);
            fileInputStream.close();
            outputStream.flush();
            // For 504, 525 and 526 the body comes from the error stream. For other status codes of
            // 400 and above, getInputStream throws an IOException, which ends as OTHER_ERROR.
            InputStream in = (serverResponseCode == 504 || serverResponseCode == 525 || serverResponseCode == 526) ? conn.getErrorStream() : conn.getInputStream();
            int i = in == null ? -1 : in.read();
            // Each byte read is appended as one char.
            StringBuffer buffer1 = new StringBuffer();
            while(i != -1)
            {
                buffer1.append((char)i);
                i = in.read();
            }
            // close the streams //
            String response_string = buffer1.toString();
            SyncApplication.log(TAG, "response string is" + response_string);
            outputStream.close();
            // Only a 200 response body is parsed; it must be JSON with an integer "success",
            // otherwise the upload fails.
            if(serverResponseCode == 200) {
                boolean should_retry = false;
                try {
                    JSONObject responseObject = new JSONObject(response_string);
                    //Check if the response is 'restart missing blob chunk' error
                    if ((responseObject.getInt("success") == 0) && responseObject.has("redochunks") && responseObject.getJSONArray("redochunks").length() > 0) {
                        int errorCode = responseObject.getInt("error_code");
                        if (ErrorHandler.getInstance().isErrorType(errorCode, 600)) {
                            should_retry = SyncUploadManager.getInstance().shouldRetry(mFilePath);
                            if (should_retry) {
                                SyncApplication.log(TAG, "Server returned redo chunks, aborting upload and triggering automatic restart.");
                                return UploadStatus.MISSING_BLOB_CHUNK;
                            } else {
                                SyncApplication.log(TAG, "Max retries reached for missing blob chunk. Upload aborted.");
                                return UploadStatus.OTHER_ERROR;
                            }
                        }
                    }
                    // Any other response with success 0 fails the upload.
                    if (responseObject.getInt("success") == 0) {
                        return UploadStatus.OTHER_ERROR;
                    }
                } catch(JSONException e ){
                    SyncApplication.log(TAG, "Failed to parse server response: " + e.toString());
                    return UploadStatus.OTHER_ERROR;
                }
            }
            if (mlistener != null) {
                mlistener.updateProgress(mFilePath, progress);
            }
            // 504, 525, 526 and codes 221 to 229 are handed to the manager and end as WAITING.
            // Other codes such as 201 fall through to SUCCESS.
            if(serverResponseCode == 504 || serverResponseCode == 525 || serverResponseCode == 526 || (serverResponseCode > 220 && serverResponseCode < 230)) {
                SyncUploadManager.getInstance().handleUploadResponseCode(serverResponseCode, mFilePath);
                return UploadStatus.WAITING;
            }

        } catch (MalformedURLException ex) {
            SyncApplication.log(TAG, String.format("Upload Failed: URL %s is not valid. %s", uploadurl, ex.toString()));
            return UploadStatus.OTHER_ERROR;
        } catch (IOException ioe) {
            SyncApplication.log(TAG, "Upload Failed: Failed to upload file, IO error. " + ioe.toString());
            return UploadStatus.OTHER_ERROR;
        } catch (JSONException  je) {
            SyncApplication.log(TAG, "Upload Failed: start upload failed " + je.toString());
            return UploadStatus.OTHER_ERROR;
        } finally {
            // Runs on every exit after the payload was dequeued, so success and failure alike
            // delete the payload file; filepath is still empty only for earlier returns.
            if (!filepath.isEmpty()) {
                SyncApplication.log(TAG, "Upload finishes, remove payload file " + filepath);
                File tf = new File(filepath);
                tf.delete();
            }
        }
        return UploadStatus.SUCCESS;
    }

    /**
     * Cancels the current instance of this AsyncTask.
     * The instance acts on the boolean flag to cancel
     * further execution of the uploading process.
     */
    public void cancelTask() {
        shouldContinue = false;
    }

    public boolean hasError() {
        return hasError;
    }

    public String getmErrormsg() {
        return mErrormsg;
    }

    @Override
    protected String doInBackground(String... fileAndProjectid) {
        UploadStatus result = prepareUpload();
        // A failed prepareUpload skips the loop entirely, because result is no longer SUCCESS.
        while (payloadArray.size() > 0
                && result == UploadStatus.SUCCESS
                && shouldContinue) {
            result = startUpload();
        }

        // A cancelled upload can leave the loop with result still SUCCESS, so hasError stays false
        // in that case.
        hasError = (result != UploadStatus.SUCCESS);
        switch(result) {
            case SUCCESS:
                // With a listener, success is reported as completion; without one, the manager's
                // restartMissingBlobChunkTask is called for the path.
                if(this.mlistener != null) {
                    this.mlistener.UploadCompleted(mFilePath);
                } else {
                    SyncUploadManager.getInstance().restartMissingBlobChunkTask(mFilePath);
                }
                break;
            case FILE_NOT_EXIST:
                mErrormsg = "File does not exist";
                SyncUploadManager.getInstance().taskFailed(mFilePath, mErrormsg);
                break;
            case CREATE_PAYLOAD_FAILED:
                mErrormsg = "Failed to encrypt file";
                SyncUploadManager.getInstance().taskFailed(mFilePath, mErrormsg);
            break;
            case NO_MEMORY:
                mErrormsg = "Out of memory";
                SyncUploadManager.getInstance().taskFailed(mFilePath, mErrormsg);
                break;
            case NO_SPACE:
                mErrormsg = "No enough free space";
                SyncUploadManager.getInstance().taskFailed(mFilePath, mErrormsg);
                break;
            case WAITING:
                // With a listener attached, WAITING is not reported as a failure; without one, it
                // goes through taskFailed with the message set below.
                if(this.mlistener != null) {
                    // no need to add it to failed queue
                    return null;
                }
                mErrormsg = "File does not exist";
                SyncUploadManager.getInstance().taskFailed(mFilePath, mErrormsg);
                break;
            case OTHER_ERROR:
                mErrormsg = "Failed to upload file";
                SyncUploadManager.getInstance().taskFailed(mFilePath, mErrormsg);
                break;
            case MISSING_BLOB_CHUNK:
                SyncUploadManager.getInstance().restartMissingBlobChunkTask(mFilePath);
                break;
            default:
                mErrormsg = "";
                SyncUploadManager.getInstance().taskFailed(mFilePath, mErrormsg);
                break;
        }
        return null;
    }

    /**
     * Returns the first value of the header whose name matches regardless of case, or null if
     * there is none. The null key, which HttpURLConnection uses for the status line, is skipped.
     */
    private static String getHeaderFieldIgnoreCase(
            HttpURLConnection connection, String name) {
        Map<String, List<String>> headers = connection.getHeaderFields();
        Set<Map.Entry<String, List<String>>> entries = headers.entrySet();
        for (Map.Entry<String, List<String>> entry : entries) {
            String headerName = entry.getKey();
            if (headerName != null && headerName.equalsIgnoreCase(name)) {
                List<String> values = entry.getValue();
                if (values != null && !values.isEmpty()) {
                    return values.get(0);
                }
            }
        }
        return null;

    }
}
