/*
 * Watches the system clipboard and, while the "instaSaver" preference is "IsOn", turns each copied
 * Instagram link into a download. One shared instance builds a floating overlay banner, registers
 * the clipboard listener and owns a MediaHandler that receives download results. A copied link
 * loses its query string, gains a "?__a=1" suffix and has its post code pulled out. One or two
 * database lookups then decide whether to start a DownloadTask or show "Already Downloaded". Each
 * started download replays the banner's slide-up then slide-down animation, and each handler
 * message writes a record to the local database.
 */
package wbon.live.instant.saver.controller;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import wbon.live.instant.saver.R;
import wbon.live.instant.saver.modal.DataInstaModel;
import wbon.live.instant.saver.modal.InstaModel;

public class FloatViewHolder extends WebChromeClient {
    String checkMatch;
    private static FloatViewHolder sInstance;
    /**
     * Static, so it is shared across every instance; the shown code only ever sets it to 1.
     */
    private static int clipStatus;
    private ClipboardManager clipboard;
    private Context context;
    private WindowManager windowManager;
    private LinearLayout relativeLayout, instaLayout;
    SQLiteDatabase mDb;
    private PrefManager prefManager;
    /**
     * One model object is reused and overwritten by MediaHandler for every stored record instead
     * of a new object per download.
     */
    private InstaModel instaModel = new InstaModel();
    DataInstaModel dataInstaModel;
    private DataInstaModel database;
    private DownloadTask downloadTask;
    /**
     * item_url holds the normalized "?__a=1" link, postCode the segment after "/p/", and item_type
     * the media type from the last handler message; each copied link or message overwrites them.
     */
    private String item_url, item_type, charSequence, postCode;
    /**
     * Built with no Looper argument, so its messages are handled on the looper of the thread that
     * constructs this instance.
     */
    private Handler mHandler = new MediaHandler();
    int totalCount = 0;

    /**
     * Builds the overlay once. It is added to the window only when
     * PrefManager.needsOverlayPermission is false; otherwise PrefManager.openOverlaySettings runs
     * instead, and nextStep later skips the animation too.
     */
    private FloatViewHolder(Context context) {
        this.context = context;
        prefManager = new PrefManager(context);
        clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        database = new DataInstaModel(context);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent, so the layout root's own params are ignored and the
        // WindowManager.LayoutParams below decide its size and place.
        relativeLayout = (LinearLayout) layoutInflater.inflate(R.layout.insta_srvc, null);
        instaLayout = relativeLayout.findViewById(R.id.instaDlSrvcLyot);
        // The width wraps the banner and the height spans the screen. FLAG_NOT_FOCUSABLE leaves
        // key input with the app underneath, FLAG_WATCH_OUTSIDE_TOUCH delivers touches outside it
        // as ACTION_OUTSIDE events, and FLAG_LAYOUT_NO_LIMITS lets it extend past the screen
        // bounds.
        WindowManager.LayoutParams layoutParams =
                new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.TYPE_PHONE,
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
        // Anchored to the top corner on the end side (top-right in left-to-right layouts), 100
        // pixels down from the top.
        layoutParams.gravity = Gravity.TOP | Gravity.END;
        layoutParams.x = 0;
        layoutParams.y = 100;

        if (PrefManager.needsOverlayPermission(context)) {
            PrefManager.openOverlaySettings(context);
        } else {
            startOlay(layoutParams);
            animateNotify();
        }
        // The listener is registered even when overlay permission is missing, so copied links are
        // still downloaded, just without the banner.
        addListener();
        prefManager.setOnRC(new PrefManager.OnRC() {
            @Override
            public void onReturnCode(int returnCode) {
                clipStatus = 1;
            }
        });
        clipStatus = 1;
    }

    /**
     * Not synchronized. Only the first caller's Context is kept, and later calls get the same
     * instance whatever Context they pass.
     */
    public static FloatViewHolder getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FloatViewHolder(context);
        }
        return sInstance;
    }


    public void close(Context context) {
        clipboard = null;
    }

    void addListener() {
        ClipboardManager.OnPrimaryClipChangedListener onPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                // Fetches the service again instead of reading the field, so this callback does
                // not depend on the field's current value.
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = clipboard.getPrimaryClip();
                // Any preference value other than "IsOn" and "IsOff" is ignored silently. Only
                // "IsOn", with non-null text in the first clip item, reaches handleCopiedLink.
                if (prefManager.getString("instaSaver").equals("IsOff")) {
                    Log.e("instaSaver", "IsOff");
                } else if (prefManager.getString("instaSaver").equals("IsOn")
                        && clip != null && clip.getItemAt(0).getText() != null) {
                    String result = clip.getItemAt(0).getText().toString();
                    handleCopiedLink(result);
                }
            }
        };
        // The constructor is the only caller and getInstance builds the object once, so the
        // listener is registered a single time.
        clipboard.addPrimaryClipChangedListener(onPrimaryClipChangedListener);
    }

    public void handleCopiedLink(String result2) {
        database = new DataInstaModel(context);
        charSequence = result2;
        // Only text containing this exact prefix is handled; any other clipboard text is dropped.
        if (charSequence.contains("https://www.instagram.com/")) {
            int r = charSequence.indexOf("?");
            // links without a query string are used whole
            if (r == -1) {
                r = charSequence.length();
            }
            String lastString = charSequence.substring(0, r);
            // Example: ".../p/ABC/?igsh=x" is cut at its "?" to ".../p/ABC/", then becomes
            // ".../p/ABC/?__a=1", and extractBetween gives postCode "ABC".
            charSequence = lastString + "?__a=1";
            postCode = extractBetween(charSequence, "/p/", "/?");
            Toast.makeText(context, "result4589 IS = " + postCode, Toast.LENGTH_SHORT).show();
            // The lookup uses a trimmed code, while MediaHandler later stores postCode untrimmed.
            checkCached(postCode.trim());
            item_url = charSequence;
        }
    }

    /**
     * Returns the text between the first preText and the last postText, or "" when either is
     * missing or nothing lies between them. With ".../p/ABC/?__a=1" the result is "ABC". With
     * ".../p/ABC?__a=1" there is no "/?", so the result is "".
     */
    static String extractBetween(final String input, final String preText, final String postText) {
        int p = input.indexOf(preText);
        if (p == -1) return "";
        int p3 = input.lastIndexOf(postText);
        if (p3 == -1) return "";

        p += preText.length();
        // Equal positions mean nothing lies between, and a postText that starts before preText
        // ends gives the same empty result.
        if (p >= p3) return "";
        return input.substring(p, p3);
    }

    /**
     * First lookup, by post code. A hit passes the stored id on to checkAlreadyDownloaded, and a
     * miss starts the download at once.
     */
    private void checkCached(final String code) {
        new DataInstaModel(context).fetchDataIaAppCt(new DataFetchListner() {
            @Override
            public void onDeliverData(InstaModel instaModel) {
                //id, code
                checkAlreadyDownloaded(instaModel.getId(), code);
            }

            @Override
            public void onEmptyFile() {
                startDownload(item_url);
            }
        }, code);
    }

    /**
     * Second lookup, matching both the stored id and the post code. Only a miss starts a download;
     * a hit just shows a toast.
     */
    private void checkAlreadyDownloaded(String getCode, final String code) {
        database.fetchDataIaApp(new DataFetchListner() {
            @Override
            public void onDeliverData(InstaModel instaModel) {
                Toast.makeText(context, "Already Downloaded", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onEmptyFile() {
                startDownload(item_url);
            }
        }, getCode, code);
    }

    private void startDownload(String item_url) {
        //url, mHandler, item_type
        downloadTask = new DownloadTask(context, item_url, mHandler, "Image");
        downloadTask.execute();
        // Called right after execute and independent of the download's result, so the banner is
        // shown when the download is started.
        nextStep();
    }

    private void nextStep() {
        if (PrefManager.needsOverlayPermission(context)) {
            Log.e("E", "C");
        } else {
            animateNotify();
            if (instaLayout != null) {
                instaLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void startOlay(WindowManager.LayoutParams params) {
        windowManager.addView(relativeLayout, params);
    }

    /**
     * Makes the banner visible and slides it up. When that animation ends it slides the banner
     * down, and the end of the slide-down sets it to GONE.
     */
    private void animateNotify() {
        if (instaLayout != null) {
            instaLayout.setVisibility(View.VISIBLE);
        }
        // Loaded before the slide-up animation because the slide-up's end listener starts it.
        final Animation slideDonAnim = AnimationUtils.loadAnimation(context, R.anim.slid_down_notify);
        slideDonAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // No null check is needed in these listeners: an animation only runs after
                // startAnimation was called on a non-null instaLayout.
                instaLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        Animation slideUpAnim = AnimationUtils.loadAnimation(context, R.anim.slid_up_notify);
        slideUpAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                instaLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                instaLayout.startAnimation(slideDonAnim);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        if (instaLayout != null) {
            instaLayout.startAnimation(slideUpAnim);
        }
    }

    private class MediaHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Media type 0 means image and 1 means video; any other value leaves item_type from
            // the previous message.
            if (msg.what == PrefManager.MEDIA_LOAD) {
                if (msg.getData().getInt("media_type") == 0) {
                    item_type = "Image";
                    Toast.makeText(context, "Image Saved", Toast.LENGTH_SHORT).show();
                } else if (msg.getData().getInt("media_type") == 1) {
                    item_type = "Video";
                    Toast.makeText(context, "Video Saved", Toast.LENGTH_SHORT).show();
                }
            }
            // These lines sit outside the MEDIA_LOAD check, so every message, whatever its what
            // value, adds a record with the current postCode and item_url.
            instaModel.setId("1");
            instaModel.setUrl_id(postCode);
            instaModel.setItem_url(item_url);
            instaModel.setItem_type(item_type);
            instaModel.setFromDatabase(false);
            database.addDataApp(instaModel);
        }
    }
    private FetchListner fetchListner = new FetchListner() {
        @Override
        public void onDownloaded(InstaModel instaModel) {
            Toast.makeText(context, "Already Downloaded", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onEmptyFile() {
            startDownload(item_url);
        }
    };
}
