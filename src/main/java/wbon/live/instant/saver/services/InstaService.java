/*
 * Runs a foreground service that watches the clipboard for copied Instagram links and downloads
 * each post not yet recorded. The static start and stop helpers send an "action" extra that
 * onStartCommand dispatches, and the notification buttons send pause, resume and stop the same
 * way. The static clipStatus gates the clipboard listener. A copied link is rewritten into a
 * request URL, and its post code is looked up in InstagramApp through two chained DataInstaModel
 * fetches. With no match, a DownloadTask runs and DownloadHandler saves a row from its message,
 * while an overlay banner slides in and out if overlay permission is granted.
 */
package wbon.live.instant.saver.services;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import wbon.live.instant.saver.R;
import wbon.live.instant.saver.controller.DataFetchListner;
import wbon.live.instant.saver.controller.DownloadTask;
import wbon.live.instant.saver.controller.FloatViewHolder;
import wbon.live.instant.saver.controller.PrefManager;
import wbon.live.instant.saver.modal.DataInstaModel;
import wbon.live.instant.saver.modal.InstaModel;

public class InstaService extends Service {

    private LinearLayout relativeLayout;
    private WindowManager windowManager;
    static int srvcStatus;
    /**
     * Being static, startCom lasts across service instances in one process. The start and stop
     * helpers set it to 1 and onDestroy resets it to 0, and onStartCommand acts on no intent while
     * it is 0.
     */
    static int startCom;
    private ClipboardManager clipboard;


    private DownloadTask downloadTask;
    private LinearLayout instaLayout;
    private String runningTitle;
    private PrefManager prefManager;
    Context context;
    private String charSequence;
    private DataInstaModel database;
    private String resultId;
    private InstaModel instaModel = new InstaModel();
    private String item_url;
    private String item_type;
    private ClipboardManager.OnPrimaryClipChangedListener listnerClip;
    static Activity activity;
    static FloatViewHolder floatViewHolder;
    /**
     * 1 lets the clipboard listener act and 0 mutes it. pauseNotification and shutDown clear it;
     * the resume action, startComand and the OnRC callback set it.
     */
    static int clipStatus;

    /**
     * Built with the no-argument Handler constructor while the service is constructed on the main
     * thread, so download messages are handled on the main looper.
     */
    private Handler mHandler = new DownloadHandler();

    class DownloadHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            // media_type 0 maps to Image and 1 to Video. Any other media_type, or a message other
            // than MEDIA_LOAD, leaves item_type as the previous save set it, null at first.
            if (message.what == PrefManager.MEDIA_LOAD) {
                if (message.getData().getInt("media_type") == 0) {
                    item_type = "Image";
                    Toast.makeText(context, "Image Saved", Toast.LENGTH_SHORT).show();
                } else if (message.getData().getInt("media_type") == 1) {
                    item_type = "Video";
                    Toast.makeText(context, "Video Saved", Toast.LENGTH_SHORT).show();
                }
            }
            // The row is written whatever message.what is. resultId and item_url hold the most
            // recently copied link at the time this message is handled.
            instaModel.setId("1");
            instaModel.setUrl_id(resultId);
            instaModel.setItem_url(item_url);
            instaModel.setItem_type(item_type);
            instaModel.setFromDatabase(false);
            database.addDataApp(instaModel);
        }
    }

    public static void startMnService (Context context,Activity activity) {
        InstaService.activity = activity;
        startCom = 1;
        Intent intent = new Intent(context, InstaService.class);
        intent.putExtra("action", "start");
        context.startService(intent);
    }

    /**
     * Stop goes through startService so that onStartCommand runs pauseAndStop, which removes the
     * listener, overlay and notification before the service stops itself.
     */
    public static void stopMnService (Context context,Activity activity) {
        InstaService.activity = activity;
        startCom = 1;
        Intent intent = new Intent(context, InstaService.class);
        intent.putExtra("action", "stop");
        context.startService(intent);
    }

    @Override public void onCreate() {
        super.onCreate();
    }
    @Override public void onDestroy() {
        super.onDestroy();
        startCom = 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    // context is set on every command before any branch uses it.
    context = getApplicationContext();
        if(startCom == 1){
        String stringExtra = intent.getStringExtra("action");
        if (stringExtra.equals("start")) {
            startComand();
            // For the first start request of this instance, the base class result is returned,
            // which for apps targeting API 5 or later is START_STICKY.
            if (startId == 1) {
                return super.onStartCommand(intent, flags, startId);
            }
        } else if (stringExtra.equals("pause")) {
            pauseNotification();
        } else if (stringExtra.equals("resume")) {
            // clipStatus is set before the notification is swapped, so clipboard events are acted
            // on again at once.
            clipStatus = 1;
            resumedNotification();
        } else if (stringExtra.equals("stop")) {
            pauseAndStop();
        }
    }
        // After the process is killed, the service is not recreated with a null intent.
        return START_NOT_STICKY;
}

    /**
     * pauseNotification posts the paused notification and clears clipStatus. shutDown then removes
     * that notification with stopForeground(true).
     */
    public void pauseAndStop() {
        pauseNotification();
        shutDown();
    }

    /**
     * Requires startComand to have run in this instance, since clipboard and listnerClip are set
     * there. The listener is removed before clipboard is cleared, and the overlay, if shown, leaves
     * the window.
     */
    public void shutDown() {
        clipStatus = 0;
        clipboard.removePrimaryClipChangedListener(listnerClip);
        clipboard = null;
        // getParent is non-null only while the overlay is attached, and it is not attached when
        // startComand found overlay permission missing.
        if (relativeLayout.getParent() != null) {
            windowManager.removeView(relativeLayout);
        }
        stopForeground(true);
        // stopService ends the service however many start commands it received, and onDestroy then
        // resets startCom.
        stopService(new Intent(getApplicationContext(), InstaService.class));
    }

    @Override public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Builds a TYPE_PHONE overlay, which needs the draw-over-other-apps permission, anchored
     * top-right and 100 px down. It is added only when PrefManager.needsOverlayPermission returns
     * false.
     */
    void startComand() {

        prefManager = new PrefManager(context);
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        database = new DataInstaModel(context);
        windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
        relativeLayout = (LinearLayout) ((LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.insta_srvc, null, false);
        instaLayout = relativeLayout.findViewById(R.id.instaDlSrvcLyot);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.END;
        params.x = 0;
        params.y = 100;
        if (PrefManager.needsOverlayPermission(context)) {
            PrefManager.openOverlaySettings(context);
        } else {
            showOverlay(params);
            animateNotifyBar();
        }

        this.listnerClip = new ClipboardManager.OnPrimaryClipChangedListener() {
            public void onPrimaryClipChanged() {
                ClipData primaryClip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
                if (clipStatus == 0) {
                    return;
                }
                // Only the first clip item's text is used, and only while the instaSaver
                // preference equals IsOn. IsOff just logs, and any other value is ignored.
                if (prefManager.getString("instaSaver").equals("IsOff")) {
                    Log.e("instaSaver", "IsOff");
                }
                else if (prefManager.getString("instaSaver").equals("IsOn")
                        && primaryClip != null && primaryClip.getItemAt(0).getText() != null) {
                    String result = primaryClip.getItemAt(0).getText().toString();
                    handleCopiedLink(result);
                }
            }
        };
        addListener();
        this.prefManager.setOnRC(new PrefManager.OnRC() {
            public void onReturnCode(int returnCode) {
                    clipStatus = 1;
            }
        });

        // resumedNotification puts the service in the foreground with Pause and Stop buttons.
        // clipStatus is set separately because resumedNotification leaves it unchanged.
        resumedNotification();
        clipStatus = 1;
    }

    void addListener() {
        this.clipboard.addPrimaryClipChangedListener(this.listnerClip);
    }

    public void handleCopiedLink(String charSequence) {
        database = new DataInstaModel(context);
        this.charSequence = charSequence;
        if (this.charSequence.contains("https://www.instagram.com/")) {
            int endIndex = this.charSequence.indexOf("?");
            // Replace any query string with the JSON request parameter
            String base = endIndex == -1 ? this.charSequence : this.charSequence.substring(0, endIndex);
            this.charSequence = base + "?__a=1";
            // A link without /p/, or one with no slash before the question mark, yields an empty
            // resultId, which is still looked up.
            resultId = extractBetween(this.charSequence, "/p/", "/?");
            checkPostCached(resultId.trim());
            // item_url is assigned after the lookup starts. Both lookups report by posting to the
            // main looper, so when this method runs on the main thread the callbacks see this
            // value.
            item_url = this.charSequence;
        }
    }

    /**
     * Returns the text between the first opening and the last closing, or an empty string if
     * either is missing or they overlap. Example: in a/p/X/?__a=1 with /p/ and /?, openingLoc
     * moves past /p/ to X and closingLoc is the slash before ?, giving X.
     */
    static String extractBetween(String str, String opening, String closing) {
        int openingLoc = str.indexOf(opening);
        if (openingLoc == -1)
            return "";
        int closingLoc = str.lastIndexOf(closing);
        if (closingLoc == -1)
            return "";
        openingLoc += opening.length();
        if (openingLoc >= closingLoc)
            return "";
        return str.substring(openingLoc, closingLoc);
    }
    /**
     * First step of the duplicate check: fetch the highest InstagramApp ItemID, then scan up to it
     * for urlId. An empty table means nothing is recorded yet, so the download starts at once.
     */
    private void checkPostCached(final String urlId) {
        DataInstaModel dataModel = new DataInstaModel(context);
        dataModel.fetchDataIaAppCt(new DataFetchListner() {
            @Override
            public void onDeliverData(InstaModel model) {
                String id = model.getId();
                checkAlreadyDownloaded(id, urlId);
            }
            @Override
            public void onEmptyFile() {
                startDownload(item_url);
            }

        }, urlId);
    }
    /**
     * id marks the row where the scan stops. A row whose URL_ID equals urlId shows Already
     * Downloaded; otherwise the download starts.
     */
    private void checkAlreadyDownloaded(final String id, final String urlId) {
        database.fetchDataIaApp(new DataFetchListner() {
            @Override
            public void onDeliverData(InstaModel model) {
                Toast.makeText(context, "Already Downloaded", Toast.LENGTH_LONG).show();
            }
            @Override
            public void onEmptyFile() {
                startDownload(item_url);
            }

        },id, urlId);
    }
    private void startDownload(String url) {
        // mHandler is passed so that DownloadHandler can receive the task's messages and record
        // the link.
        downloadTask = new DownloadTask(context, url, mHandler, "Image");
        downloadTask.execute();
        nextStep();
    }

    private void nextStep() {
        // Without overlay permission the banner was never added to the window, so only a log line
        // is written.
        if (PrefManager.needsOverlayPermission(context)) {
            Log.e("E","C");
        } else {
            animateNotifyBar();
            if (instaLayout != null) {
                instaLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showOverlay(WindowManager.LayoutParams smallParams) {
        windowManager.addView(relativeLayout, smallParams);
    }
    private void animateNotifyBar() {

        if (instaLayout != null) {
            instaLayout.setVisibility(View.VISIBLE);
        }

        // Slides the banner in, then out. The in animation shows the layout when it starts and
        // launches the out animation when it ends, and the out animation hides it with GONE.
        final android.view.animation.Animation outAnim = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.slid_down_notify);
        outAnim.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            public void onAnimationStart(android.view.animation.Animation animation) {
            }

            public void onAnimationRepeat(android.view.animation.Animation animation) {
            }

            public void onAnimationEnd(android.view.animation.Animation animation) {
                instaLayout.setVisibility(View.GONE);
            }
        });
        android.view.animation.Animation inAnim = android.view.animation.AnimationUtils.loadAnimation(context, R.anim.slid_up_notify);
        inAnim.setAnimationListener(new android.view.animation.Animation.AnimationListener() {
            @Override
            public void onAnimationStart(android.view.animation.Animation animation) {
                instaLayout.setVisibility(View.VISIBLE);
            }

            public void onAnimationEnd(android.view.animation.Animation animation) {
                instaLayout.startAnimation(outAnim);
            }

            public void onAnimationRepeat(android.view.animation.Animation animation) {
            }
        });
        if (instaLayout != null) {
            instaLayout.startAnimation(inAnim);
        }

    }

    void pauseNotification() {
        // Paused layout: the main button shows a play icon and sends resume, and the close button
        // sends stop.
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.notification_layout);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("Service")
                .setSmallIcon(R.drawable.logo_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_launcher));

        Intent resumeReceive = new Intent(this, getClass());
        resumeReceive.putExtra("action", "resume");
        Intent stopReceive = new Intent(this, getClass());
        stopReceive.putExtra("action", "stop");
        Intent hideReceive = new Intent(this, getClass());
        hideReceive.putExtra("action", "EmHide");

            rv.setImageViewResource(R.id.noti_begin_or_stop, R.drawable.icon_vp_play);
            rv.setTextViewText(R.id.noti_content_title,"Insta Downloading (Is Paused)");
            // Request codes 0 and 1 keep the two buttons apart, since PendingIntent matching
            // ignores extras. FLAG_UPDATE_CURRENT lets code 0 switch its extra between resume and
            // pause as the paused and running notifications replace each other.
            rv.setOnClickPendingIntent(R.id.noti_begin_or_stop, PendingIntent.getService(this, 0, resumeReceive,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            rv.setOnClickPendingIntent(R.id.noti_close, PendingIntent.getService(this, 1, stopReceive,
                    PendingIntent.FLAG_UPDATE_CURRENT));

            mBuilder.setContent(rv);

        Notification notification = mBuilder.build();
        // It uses the same id 1 as resumedNotification, so the paused notification replaces the
        // running one in place.
        startForeground(1, notification);
        clipStatus = 0;
    }
    void resumedNotification(){
        runningTitle = "Insta Downloading (Is Running)";
        RemoteViews rv2 = new RemoteViews(getPackageName(), R.layout.notification_layout);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setContentTitle("Service")
                .setSmallIcon(R.drawable.logo_launcher)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo_launcher));

        Intent pauseReceive = new Intent(this, getClass());
        pauseReceive.putExtra("action", "pause");
        Intent stopReceive = new Intent(this, getClass());
        stopReceive.putExtra("action", "stop");

        rv2.setImageViewResource(R.id.noti_begin_or_stop, R.drawable.icon_vp_pause);
        rv2.setTextViewText(R.id.noti_content_title, runningTitle);
        rv2.setOnClickPendingIntent(R.id.noti_begin_or_stop, PendingIntent.getService(this, 0, pauseReceive,
                PendingIntent.FLAG_UPDATE_CURRENT));

        rv2.setOnClickPendingIntent(R.id.noti_close, PendingIntent.getService(this, 1, stopReceive,
                PendingIntent.FLAG_UPDATE_CURRENT));

        mBuilder.setContent(rv2);

        Notification notification = mBuilder.build();
        startForeground(1, notification);
    }
}
