/*
 * Fetches one post URL as JSON in the background, turns it into PostInstaModel entries, stores
 * each through DataInstaModel, then downloads every entry's media to external storage.
 * doInBackground reads graphql.shortcode_media and takes one branch: related-media edges if
 * present, otherwise sidecar children, otherwise the single post itself. onPostExecute then starts
 * one thread per entry, using saveVideo when is_video is "true" and saveImage otherwise. Each
 * saved file is reported to mHandler as a MEDIA_LOAD message and sent to the media scanner, while
 * JSON errors reach the ExceptionListener through mHandler.
 */
package wbon.live.instant.saver.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wbon.live.instant.saver.modal.DataInstaModel;
import wbon.live.instant.saver.modal.PostInstaModel;

public class DownloadTask extends AsyncTask<Void,Void,Void> {
    private DataInstaModel mDataBean;
    private Context mContext;
    private String mUrl;
    private Handler mHandler;
    /**
     * Compared with "Notify" in saveImage to pick the target folder; saveVideo ignores it.
     */
    private String type;
    /**
     * Filled in doInBackground and read in onPostExecute; AsyncTask runs these in order, so the UI
     * thread sees the finished list.
     */
    private ArrayList<PostInstaModel> mPostList;
    private ExceptionListener exceptionListener;
    private String mPicUrl;
    /**
     * Created in onPostExecute before any save thread starts; saveImage threads append to it under
     * its own lock.
     */
    private ArrayList<String> mPathList;
    int iCount;

    /**
     * mHandler needs a Looper thread: worker threads send MEDIA_LOAD messages to it, and the
     * exception callback is posted to it.
     */
    public DownloadTask(Context mContext, String mUrl,Handler mHandler, String type) {
        this.mContext = mContext;
        this.mUrl = mUrl;
        this.mHandler = mHandler;
        this.type = type;
    }
    /**
     * Optional; without a listener, JSON errors are only printed.
     */
    public void setOnExceptionListener(ExceptionListener exceptionListener) {
        this.exceptionListener = exceptionListener;
    }

    @Override
    protected Void doInBackground(Void... params) {
        mPostList = new ArrayList<>();
        mDataBean = new DataInstaModel(mContext);
        // Runs the network call off the UI thread; a null result ends the task with mPostList
        // empty, so onPostExecute saves nothing.
        String response = sendRequestOkHttp();
        if (response == null)
           return null;
       try {
           JSONObject mRootObject = new JSONObject(response);
           JSONObject mGraphql = mRootObject.getJSONObject("graphql");
           JSONObject mShortcode_media = mGraphql.getJSONObject("shortcode_media");
           String displayUrl = mShortcode_media.getString("display_url");
           // Compared as a string to "true"; getString turns a JSON boolean into its text form.
           String isVideo = mShortcode_media.getString("is_video");
           String videoUrl = "", thumbUrl = "";
           // Video and thumbnail URLs are read only for a video post; for an image they stay empty
           // strings.
           if (isVideo.equals("true")) {
               videoUrl = mShortcode_media.getString("video_url");
               thumbUrl = mShortcode_media.getString("thumbnail_src");
           }
           JSONObject mOwner = mShortcode_media.getJSONObject("owner");
           String userName = mOwner.getString("username");
           String fullName = mOwner.getString("full_name");
           String profilePicURL = mOwner.getString("profile_pic_url");
           // Only the first caption edge is used; with no edges, captions stays empty.
           JSONArray mCaptionArray = mShortcode_media.getJSONObject("edge_media_to_caption").getJSONArray("edges");
           String captions = "";
           if (mCaptionArray != null && mCaptionArray.length() > 0) {
               captions = mCaptionArray.getJSONObject(0).getJSONObject("node").getString("text");
           }
           // Unlike the sidecar lookup below, this lookup is not wrapped, so a missing
           // related-media key sends control to the outer JSONException catch and skips all three
           // branches.
           JSONArray array_related = mShortcode_media.getJSONObject("edge_web_media_to_related_media").getJSONArray("edges");
           JSONArray array_sidecar = null;
           try {
               array_sidecar = mShortcode_media.getJSONObject("edge_sidecar_to_children").getJSONArray("edges");
           } catch (Exception e) {
               e.printStackTrace();
           }
           // Branch order matters: related media wins even when sidecar children exist, and the
           // single-post branch runs only when both arrays are missing or empty.
           if (array_related != null && array_related.length() > 0) {
               for (int i = 0; i < array_related.length(); i++) {
                   JSONObject jsonObject = array_related.getJSONObject(i);
                   JSONObject mNode = jsonObject.getJSONObject("node");
                   String display_url_object = mNode.getString("display_url");
                   String is_video_object = mNode.getString("is_video");

                   String videoUrlObj = "";
                   if (is_video_object.equals("true")) {
                       videoUrlObj = mNode.getString("video_url");
                   }
                   // List entries store "multiple" in the slot where the single-post branch puts
                   // thumbUrl, and reuse the parent post's owner and caption.
                   PostInstaModel mInstaModel = new PostInstaModel(profilePicURL, videoUrlObj, "multiple", captions, userName, fullName,
                           is_video_object, display_url_object, mUrl, String.valueOf(System.currentTimeMillis()));
                   // Prepending reverses order: edges 0, 1, 2 end up as 2, 1, 0, so the last
                   // edge's download starts first.
                   mPostList.add(0, mInstaModel);
                   mDataBean.insertContact(userName, fullName, display_url_object, is_video_object, mUrl, profilePicURL, videoUrlObj, String.valueOf(System.currentTimeMillis()), "multiple", captions);
               }
           } else if (array_sidecar != null && array_sidecar.length() > 0) {
               for (int j = 0; j < array_sidecar.length(); j++) {
                   JSONObject js = array_sidecar.getJSONObject(j);
                   JSONObject mNode = js.getJSONObject("node");
                   String display_url_object = mNode.getString("display_url");
                   String is_video_object = mNode.getString("is_video");
                   String videoUrlObj = "";
                   if (is_video_object.equals("true")) {
                       videoUrlObj = mNode.getString("video_url");
                   }
                   PostInstaModel mInstaModel = new PostInstaModel(profilePicURL, videoUrlObj, "multiple", captions, userName, fullName,
                           is_video_object, display_url_object, mUrl, String.valueOf(System.currentTimeMillis()));
                   mPostList.add(0, mInstaModel);
                   mDataBean.insertContact(userName, fullName, display_url_object, is_video_object, mUrl, profilePicURL, videoUrlObj, String.valueOf(System.currentTimeMillis()), "multiple", captions);
               }
           } else {
               PostInstaModel mInstaModel = new PostInstaModel(profilePicURL, videoUrl, thumbUrl, captions, userName, fullName, isVideo, displayUrl, mUrl, String.valueOf(System.currentTimeMillis()));
               mPostList.add(0, mInstaModel);
               mDataBean.insertContact(userName, fullName, displayUrl, isVideo, mUrl, profilePicURL, videoUrl, String.valueOf(System.currentTimeMillis()), thumbUrl, captions);
           }
       } catch (final JSONException e) {
           e.printStackTrace();
           if (exceptionListener != null) {
               // Posted so the listener runs on the handler's thread. Entries parsed before the
               // failure stay in mPostList and are still saved.
               mHandler.post(new Runnable() {
                   @Override
                   public void run() {
                       exceptionListener.onException(e.toString(), e.getMessage());
                   }
               });
           }
       }
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // Assigned on the UI thread before any save thread starts, so the lock object used in
        // saveImage already exists.
        mPathList = new ArrayList<>();

        // Each save thread receives its URL as an argument, so later loop steps that change
        // mPicUrl or iCount don't affect downloads already started.
        for ( iCount=0;iCount<mPostList.size();iCount++){
            if (mPostList.get(iCount).getIs_video().equals("true")){
                mPicUrl =  mPostList.get(iCount).getVideo_url();
                saveVideo(mPicUrl);
            }else {
                mPicUrl =  mPostList.get(iCount).getDisplay_url();
                saveImage(mPicUrl);
            }
        }

    }

    /**
     * Streams the response to disk in 1 KB chunks without decoding. It always writes into
     * Pictures/InstantSaver/SavePicsVideos and names the file by the current millisecond, e.g.
     * VID_1000.mp4 at time 1000.
     */
    private void saveVideo(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();

                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    Response execute = client.newCall(request).execute();
                    InputStream inputStream = execute.body().byteStream();
                    File mPath = new File(Environment.getExternalStorageDirectory(),"/Pictures/InstantSaver/SavePicsVideos/");
                    if (!mPath.exists()) {
                        mPath.mkdirs();
                    }

                    String fileName ="VID_"+System.currentTimeMillis()+".mp4";
                    // Same file as mediaFile, but built as text from the storage root, and sent
                    // next to media_path in the message.
                    String stringPath = Environment.getExternalStorageDirectory()+"/Pictures/InstantSaver/SavePicsVideos/"+fileName;

                    File mediaFile = new File(mPath, fileName);

                    OutputStream output = new FileOutputStream(mediaFile);
                    byte data[] = new byte[1024];
                    int count;
                    while ((count = inputStream.read(data)) != -1) {
                        output.write(data, 0, count);
                    }

                    inputStream.close();
                    output.close();

                    // Sent only after the file is fully written and closed, so the receiver can
                    // open media_path at once; any exception skips both the message and the scan.
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    // media_type 1 marks a video
                    bundle.putInt("media_type", 1);
                    bundle.putString("media_path", mediaFile.getAbsolutePath());
                    bundle.putString("stringPath", stringPath);

                    message.what = PrefManager.MEDIA_LOAD;
                    message.setData(bundle);
                    mHandler.sendMessage(message);

                    // Asks the media scanner to index the new file so that gallery apps can list
                    // it.
                    mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mediaFile)));

                } catch (Exception ioe) {
                    ioe.printStackTrace();
                }
            }
        }).start();
    }

    public void saveImage(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    Response execute = client.newCall(request).execute();
                    InputStream inputStream = execute.body().byteStream();

                    // The image is decoded and re-encoded as JPEG at quality 100 rather than
                    // copied byte for byte.
                    Bitmap mBitmap = BitmapFactory.decodeStream(inputStream);
                    File mPath = null;

                    // With "Notify", images go into a dot-prefixed, hidden folder instead of the
                    // shared Pictures folder.
                    if (type.equals("Notify")){
                        mPath = new File(Environment.getExternalStorageDirectory(),"/InstantSaver/." +"NotifyImages/");
                    }else {
                        mPath = new File(Environment.getExternalStorageDirectory(),"/Pictures/InstantSaver/SavePicsVideos/");
                    }
                    if (!mPath.exists()) {
                        mPath.mkdirs();
                    }

                    String fileName ="IMG_"+System.currentTimeMillis()+".jpg";
                    String stringPath = mPath + "/" + fileName;
                    File mediaFile = new File(mPath, fileName);

                    // If writing fails, the partial file is deleted and the thread returns without
                    // sending a message, recording the path or starting a scan.
                    try {
                        OutputStream output = new FileOutputStream(mediaFile);
                        mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                        output.flush();
                        output.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        mediaFile.delete();
                        inputStream.close();
                        return;
                    }

                    inputStream.close();

                    // Locked because several saveImage threads started by one onPostExecute can
                    // append at the same time.
                    synchronized (mPathList) {
                        mPathList.add(mediaFile.getAbsolutePath());
                    }
                    Message message = new Message();
                    Bundle bundle = new Bundle();
                    // media_type 0 marks an image
                    bundle.putInt("media_type", 0);
                    bundle.putString("media_path", mediaFile.getAbsolutePath());
                    bundle.putString("stringPath", stringPath);
                    message.what = PrefManager.MEDIA_LOAD;
                    message.setData(bundle);
                    mHandler.sendMessage(message);

                    mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mediaFile)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Synchronous OkHttp call on the calling thread; any exception yields null. The status code is
     * not checked, so the body of an error reply is handed to the JSON parser.
     */
    private String sendRequestOkHttp() {
        try {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(mUrl)
                    .build();

            Response response = okHttpClient.newCall(request).execute();

            return response.body().string();
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        return null;
    }
    /**
     * Receives the exception's toString and message text on mHandler's thread.
     */
    public interface ExceptionListener {
        void onException(String ex,String msg);
    }
}
