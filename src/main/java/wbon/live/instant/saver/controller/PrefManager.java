/*
 * Bundles helpers for saving Instagram media: screen measurements, a cached status-bar height,
 * Java-version parsing with its own string splitter, storage and overlay permission requests,
 * file-type checks, time formatting and SharedPreferences access. The media flow starts in
 * mediaSave or mediaSaveApp, which ask DataInstaModel.fetchDataIaApp about the link and treat
 * onDeliverData as already saved. On onEmptyFile they call nextStep, which checks the Instagram
 * link, rewrites it to a "?__a=1" request and starts a DownloadTask that reports back through
 * mHandler. SaveResultHandler then writes the item to the database and forwards the message to
 * whichever OnNfy, OnRC and OnHM listeners are set. The fields item_url, item_type, fromBoolean
 * and next carry state between these steps, so listeners must be set before a download finishes.
 */
package wbon.live.instant.saver.controller;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import wbon.live.instant.saver.R;
import wbon.live.instant.saver.modal.DataInstaModel;
import wbon.live.instant.saver.modal.InstaModel;

public class PrefManager {
    public static final String BASE_URL = "http://admin.example/Apps/Android/GooglePlay/InstantSaver/";
    public static final String NoInternetConnection = "Check Your Internet Connection";
    public static final String NO_INTERNET_OR_SOME_ERROR_IN_STRING_POST = "No Internet Connection. Some Error Found On Post Data";
    public final static int WRITE_REQUEST_CODE = 300;
    public final static int READ_REQUEST_CODE = 300;
    public static final String app_version_code = "InstantSaverV_1_1";
    public static final String MAIN_URL = "http://admin.example/Apps/Android/GooglePlay/";
    public static final String APP_REGISTER_DEVICE_URL = "https://admin.example/Apps/Android/GooglePlay/InstantSaver/app_device_registration.php?sessionToken=";
    public static final String ReportAppFB = "https://admin.example/Apps/Android/GooglePlay/InstantSaver/report_a_bug_issue_app.php?actionType=";
    public static final String WEB_AD_URL = "http://admin.example/Apps/Android/GooglePlay/InstantSaver/app_web_view_ad_url.php";
    /**
     * Bundle key for the file path that SaveResultHandler hands to OnNfy on the notification path.
     */
    public static final String MEDIA_PATH = "media_path";
    /**
     * The Message.what value SaveResultHandler treats as a finished save; only messages with this
     * code are recorded in the database.
     */
    public static final int MEDIA_LOAD = 1;
    /**
     * Bundle key for an int media kind, where 0 is stored as Image and 1 as Video.
     */
    public static final String MEDIA_type = "media_type";

    /**
     * Request code for the storage permission request; the result comes back to the activity's
     * onRequestPermissionsResult with this value.
     */
    public static final int PERMISSION_REQUEST_CODE = 200;


    public static final int FlowCount = 100;


    public static final String ReferralCode = "GooglePlayApp";
    public static final String App_Version = "App_Version";
    public static final String AppReffCode = "OwnReffCode";

    public static final String InstaNotifyUrl = "/InstantSaver/.NotifyImages/";
    public static final String InstaOtherDownload = "/Pictures/InstantSaver/OtherDownload/";
    public static final String InstaSaverUrl = "/Pictures/InstantSaver/SavePicsVideos/";

    public static final int MILLIS_IN_SECOND = 1000;

    public static int OVERLAY_PERMISSION_REQ_CODE_CHATHEAD = 1234;
    public static int OVERLAY_PERMISSION_REQ_CODE_CHATHEAD_MSG = 5678;

    private static final String KEY_URI = "key_uri";
    private static final String MOVIE_URI = "movie_uri";


    /**
     * Single instance kept by getInstance, built once from the first context passed in.
     */
    private static PrefManager mPrefManager;
    /**
     * Context from the latest getInstance call; getSPF reads preferences through it, so getFloat
     * and putFloat throw NullPointerException until getInstance has run.
     */
    private static Context mContext;
    /**
     * Resolved once at class load from the external storage root, so it names video.mp4 directly
     * under that root.
     */
    public static final String tempVideoUrl = Environment.getExternalStorageDirectory().getAbsolutePath() + "/video.mp4";


    public final static int REQUEST_CODE = -1010101;


    /**
     * -1 means getStatusBarHeight has not measured yet; afterwards it holds the cached height, or
     * 0 if the lookup failed.
     */
    private static int statusBarHeight = -1;


    /**
     * One model object reused for every save; SaveResultHandler overwrites its fields before each
     * addDataApp call.
     */
    InstaModel instaModel = new InstaModel();
    /*Page URL, stored with the saved media in the database*/
    private String item_url;
    /**
     * Set by SaveResultHandler from the message's MEDIA_type; it keeps its previous value when the
     * type is neither 0 nor 1.
     */
    private String item_type;
    private String itemId;

    /**
     * Messaging handler*
     */
    DownloadTask downloadTask;
    /**
     * Built with the no-argument Handler constructor, so it binds to the Looper of the thread that
     * creates this PrefManager. That thread needs a Looper, usually the main thread, and
     * handleMessage runs there.
     */
    Handler mHandler = new SaveResultHandler();
    DataInstaModel database;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private PrefManager prefManager;
    /*Main Instagram Url*/
    private String charSequence;
    /**
     * Result of the last database lookup: true when the link was not found and the download went
     * ahead, false when it was already stored.
     */
    boolean next = false;
    private Context context;
    /**
     * Download kind passed to DownloadTask: "Notify" on the notification path, "Image" otherwise;
     * nextStep always resets it to "Image".
     */
    private String DownLoadType;
    private OnRC onRC;

    private OnNfy onNfy;

    public void setOnRC(OnRC onRC) {
        this.onRC = onRC;
    }


    private OnHM onHM;

    public void setOnNfy(OnNfy onNfy) {
        this.onNfy = onNfy;
    }

    public void setOnHM(OnHM onHM) {
        this.onHM = onHM;
    }


    private OnEr onEr;

    public void setOnEr(OnEr onEr) {
        this.onEr = onEr;
    }



    /**
     * Last file path received on the notification path, kept after it is passed to OnNfy.
     */
    String stringPath;
    private Activity activity;
    /**
     * Remembers which path mediaSave took, because the reply arrives later in SaveResultHandler
     * and only the notification path calls OnNfy.
     */
    private boolean fromBoolean = false;
    /**
     * Shared buffer for getTimeString; the Formatter below appends into it using the default
     * locale captured at class load.
     */
    private static final StringBuilder stringBuilder = new StringBuilder();
    private static final Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());
    ClipData primaryClip;
    /**
     * context is assigned and then overwritten with activity, so it always holds the Activity
     * here. sharedPreferences is likewise replaced by the default preferences, so the getters and
     * setters never read MAIN_PREF. Only this constructor sets activity, which
     * requestPermissionAndContinue needs.
     */
    public PrefManager(Context context, Activity activity) {

        this.context = context;
        this.context = activity;
        this.activity = activity;
        database = new DataInstaModel(context);
        sharedPreferences = context.getSharedPreferences("MAIN_PREF", Context.MODE_PRIVATE);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();
    }




    /**
     * Same setup without an Activity, so activity stays null and requestPermissionAndContinue
     * needs the other constructor.
     */
    public PrefManager(Context context) {

        this.context = context;
        database = new DataInstaModel(context);
        sharedPreferences = context.getSharedPreferences("MAIN_PREF", Context.MODE_PRIVATE);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = sharedPreferences.edit();
    }



    public final static int UI_ANIMATION_DELAY = 300;

    /**
     * Builds the shared instance on the first call only; later calls keep that instance and its
     * original context but still replace mContext, which getSPF uses.
     */
    public static PrefManager getInstance(Context context) {
        mContext = context;
        if (mPrefManager == null) {
            mPrefManager = new PrefManager(context);
        }

        return mPrefManager;
    }

    /**
     * Converts dp to pixels by density with +0.5 rounding, e.g. 15dp at density 1.5 gives 22.5 +
     * 0.5 = 23.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Returns the default display's height in pixels from DisplayMetrics; with a null context it
     * returns JAVA_VERSION_FLOAT instead of a size.
     */
    public static float getDeviceHeight(Context context) {
        if (context == null)
            return JAVA_VERSION_FLOAT;


        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        return outMetrics.heightPixels;
    }

    /**
     * Width counterpart of getDeviceHeight, with the same null-context return.
     */
    public static float getDeviceWidth(Context context) {
        if (context == null)
            return JAVA_VERSION_FLOAT;

        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        return outMetrics.widthPixels;
    }

    /**
     * Measured once and then served from statusBarHeight; a failed lookup caches 0, so it is not
     * retried.
     */
    public static int getStatusBarHeight(Context context) {
        if (statusBarHeight == -1) {
            int height;
            try {
                // Reads the internal status bar height resource through reflection
                Class<?> clazz = Class.forName("com.android.internal.R$dimen");
                // The instance exists only for Field.get; the field value is the resource id,
                // parsed from its string form.
                Object obj = clazz.newInstance();
                Field field = clazz.getField("status_bar_height");
                int resourceId = Integer.parseInt(field.get(obj).toString());
                height = context.getResources().getDimensionPixelSize(resourceId);

            } catch (Exception e1) {
                e1.printStackTrace();
                height = 0;
            }
            statusBarHeight = height;
        }

        return statusBarHeight;
    }

    /**
     * Reads from the InstaDownloader file via getSPF and returns JAVA_VERSION_FLOAT when the key
     * is absent.
     */
    public float getFloat(String key) {
        SharedPreferences pre = getSPF();
        return pre.getFloat(key, JAVA_VERSION_FLOAT);
    }

    /**
     * commit writes synchronously and returns whether the write succeeded.
     */
    public boolean putFloat(String key, float value) {
        SharedPreferences pre = getSPF();
        SharedPreferences.Editor editor = pre.edit();
        editor.putFloat(key, value);
        return editor.commit();
    }

    public SharedPreferences getSPF() {

        return mContext.getSharedPreferences("InstaDownloader", Context.MODE_PRIVATE);
    }

    /**
     * The <code>java.version</code> Java System Property. Java Version
     */
    public static final String JAVA_VERSION = getSystemProperty("java.version");

    /**
     * The <code>java.version</code> Java System Property as a <code>float</code>.
     */
    public static final float JAVA_VERSION_FLOAT = getJavaVersionAsFloat();

    /**
     * Returned by toJavaVersionIntArray for a null version.
     */
    public static final int[] EMPTY_INT_ARRAY = new int[0];

    /**
     * Returned by splitWorker for an empty input string.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[0];

    /**
     * <p>Gets a System property, defaulting to <code>null</code> if the property cannot be read.</p>
     * <p/>
     * <p>If a <code>SecurityException</code> is caught, the return
     * value is <code>null</code> and a message is written to <code>System.err</code>.</p>
     *
     * @param property the system property name
     * @return the system property value or <code>null</code> if a security problem occurs
     */
    private static String getSystemProperty(String property) {
        try {
            return System.getProperty(property);
        } catch (SecurityException ex) {
            // we are not allowed to look at this property
            System.err.println("Caught a SecurityException reading the system property '" + property
                    + "'; the SystemUtils property value will default to null.");
            return null;
        }
    }

    /**
     * Keeps at most three numeric parts of java.version and folds them into one float.
     */
    private static float getJavaVersionAsFloat() {
        return toVersionFloat(toJavaVersionIntArray(JAVA_VERSION, 3));
    }

    private static float toVersionFloat(final int[] javaVersions) {
        // This reads JAVA_VERSION_FLOAT, which is still 0 while the method runs during that
        // field's own static initialisation, so the fallback there is 0f.
        float defaultReturnValue = JAVA_VERSION_FLOAT;
        if ((javaVersions == null) || (javaVersions.length == 0)) {
            return defaultReturnValue;
        }

        // A single part is returned as is, e.g. [17] gives 17.0.
        if (javaVersions.length == 1) {
            return javaVersions[0];
        }

        // The first part becomes the integer part and the rest are joined as decimals: [1, 8, 0]
        // builds "1.80", or 1.8f, and [11, 0, 2] builds "11.02".
        StringBuffer builder = new StringBuffer();
        builder.append(javaVersions[0]);
        builder.append('.');

        for (int i = 1; i < javaVersions.length; i++) {
            builder.append(javaVersions[i]);
        }

        float result = defaultReturnValue;
        try {
            result = Float.parseFloat(builder.toString());
        } catch (Exception e) {
            result = defaultReturnValue;
        }

        return result;
    }

    /**
     * Splits on '.', '_', '-' and space, parses up to limit numeric tokens and skips tokens that
     * do not parse. With limit 3, "1.8.0_292" gives [1, 8, 0], and "9-ea" gets two slots, fills
     * one and is trimmed to [9].
     */
    private static int[] toJavaVersionIntArray(final String version, final int limit) {
        if (version == null) {
            return EMPTY_INT_ARRAY;
        }

        String[] strings = split(version, "._- ");
        int[] ints = new int[Math.min(limit, strings.length)];
        int j = 0;
        for (int i = 0; (i < strings.length) && (j < limit); i++) {
            String s = strings[i];
            if (s.length() > 0) {
                try {
                    ints[j] = Integer.parseInt(s);
                    j++;
                } catch (Exception e) {
                    // Ignored.
                }
            }

        }
        // The array was sized by token count, so when some tokens failed to parse it is copied
        // down to the j filled slots.
        if (ints.length <= j) {
            return ints;
        }

        int[] newInts = new int[j];
        System.arraycopy(ints, 0, newInts, 0, j);

        return newInts;
    }

    /**
     * Splits on any of the given characters, merging runs of separators and dropping empty tokens,
     * e.g. "a..b" on "." gives [a, b]; a null string gives null.
     */
    public static String[] split(String str, String separatorChars) {
        return splitWorker(str, separatorChars, -1, false);
    }

    /**
     * Scans once and cuts a token at each separator. match tells whether the current token has
     * content; preserveAllTokens also emits empty tokens between adjacent separators; max caps the
     * token count, and the last token then takes the rest of the string.
     */
    private static String[] splitWorker(String str, String separatorChars, int max, boolean preserveAllTokens) {
        if (str == null) {
            return null;
        }
        int len = str.length();
        if (len == 0) {
            return EMPTY_STRING_ARRAY;
        }
        List<String> list = new ArrayList<String>();
        // Counts emitted tokens plus one; with the max of -1 that split passes it never equals
        // max, so there is no cap.
        int sizePlus1 = 1;
        int i = 0, start = 0;
        boolean match = false;
        boolean lastMatch = false;
        if (separatorChars == null) {
            // Null separator means use whitespace
            while (i < len) {
                if (Character.isWhitespace(str.charAt(i))) {
                    if (match || preserveAllTokens) {
                        lastMatch = true;
                        // On reaching max the scan jumps to the end, so this last token runs to
                        // the end of the string.
                        if (sizePlus1++ == max) {
                            i = len;
                            lastMatch = false;
                        }
                        list.add(str.substring(start, i));
                        match = false;
                    }
                    // Moves past the separator so the next token starts after it.
                    start = ++i;
                    continue;
                }
                lastMatch = false;
                match = true;
                i++;
            }
        } else if (separatorChars.length() == 1) {
            // Optimise 1 character case
            char sep = separatorChars.charAt(0);
            while (i < len) {
                if (str.charAt(i) == sep) {
                    if (match || preserveAllTokens) {
                        lastMatch = true;
                        if (sizePlus1++ == max) {
                            i = len;
                            lastMatch = false;
                        }
                        list.add(str.substring(start, i));
                        match = false;
                    }
                    start = ++i;
                    continue;
                }
                lastMatch = false;
                match = true;
                i++;
            }
        } else {
            // standard case
            while (i < len) {
                if (separatorChars.indexOf(str.charAt(i)) >= 0) {
                    if (match || preserveAllTokens) {
                        lastMatch = true;
                        if (sizePlus1++ == max) {
                            i = len;
                            lastMatch = false;
                        }
                        list.add(str.substring(start, i));
                        match = false;
                    }
                    start = ++i;
                    continue;
                }
                lastMatch = false;
                match = true;
                i++;
            }
        }
        // Emits the trailing token, which has no separator after it.
        if (match || (preserveAllTokens && lastMatch)) {
            list.add(str.substring(start, i));
        }
        return list.toArray(new String[list.size()]);
    }


    /**
     * Returns true only when both storage permissions are missing, so true means a request is
     * needed; if either one is granted it returns false.
     */
    public boolean checkPermission() {
        if ((ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)) {
            return true;
        } else {
            return false;
        }
    }


    public void requestPermissionAndContinue() {
        if ((ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) &&
                (ContextCompat.checkSelfPermission(context,
                        Manifest.permission.READ_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)) {

            // The explanation dialog appears only when the system asks for a rationale for both
            // permissions; otherwise the system prompt is shown directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    ActivityCompat.shouldShowRequestPermissionRationale(activity,
                            Manifest.permission.READ_EXTERNAL_STORAGE)) {
                android.support.v7.app.AlertDialog.Builder b = new AlertDialog.Builder(activity);
                b.setCancelable(true);
                b.setTitle(context.getString(R.string.permission_necessary));
                b.setMessage(R.string.storage_permission_is_encessary_to_wrote_event);
                b.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                    public void onClick(DialogInterface dialog, int which) {

                        // Both permissions are requested together under PERMISSION_REQUEST_CODE,
                        // so the activity's result callback gets one code for the pair.
                        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                    }
                });
                b.create().show();
                Log.e("", "permission denied, show dialog");
            } else {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        } else {
            openActivity();
        }
    }

    private void openActivity() {

    }


    /**
     * Closes the soft keyboard for the window that owns view.
     */
    public static void hideKeyboard(View view, Context mContext) {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Writes to the default preferences through the one editor made in the constructor; commit
     * saves before returning.
     */
    public void setString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key) {
        // An absent key yields the literal string "Null", not null; a stored value is returned as
        // is.
        if (sharedPreferences.contains(key))
            return sharedPreferences.getString(key, null);
        else
            return "Null";
    }

    public void setInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Absent keys and stored zeros both read as 0.
     */
    public int getInt(String key) {
        if (sharedPreferences.contains(key))
            return sharedPreferences.getInt(key, 0);
        else
            return 0;
    }

    /**
     * Commits only when the key exists, so removing an absent key writes nothing.
     */
    public void remove(String key) {
        if (sharedPreferences.contains(key)) {
            editor.remove(key);
            editor.commit();
        }
    }


    /**
     * Returns the text after the first begin and before the last end. For "<a>x</a><a>y</a>" with
     * "<a>" and "</a>", b = 0 + 3 = 3 and e = 12, which gives "x</a><a>y". If either marker is
     * absent, or end does not lie after begin, the result is an empty string.
     */
    public static String extractBetween(String htmlCode, String begin, String end) {

        int b = htmlCode.indexOf(begin);
        if (b == -1)
            return "";

        int e = htmlCode.lastIndexOf(end);
        if (e == -1)
            return "";

        b += begin.length();

        // Catches an end that is found only inside or before begin.
        if (b >= e)
            return "";


        return htmlCode.substring(b, e);
    }

    /**
     * @param context
     * @return true if we can display overlay else false
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        // Settings.canDrawOverlays exists from Android M, the level the annotation marks.
        if (Settings.canDrawOverlays(context))
            return true;
        else {
            // When drawing is not allowed, it opens this app's overlay settings and returns false
            // at once; the user's choice is not known yet, so callers must check again later.
            checkPermission(context);
            return false;
        }
    }

    /**
     * @param context
     */
    public static void openOverlaySettingsIfNeeded(Context context) {
        if (PrefManager.needsOverlayPermission(context)) {
            openOverlaySettings(context);
        }
    }

    /**
     * The && stops early, so Settings.canDrawOverlays is only called on Android M and later.
     */
    public static boolean needsOverlayPermission(Context context) {
        return (PrefManager.isAndroidMOrLater() && !Settings.canDrawOverlays(context));
    }

    public static void openOverlaySettings(Context context) {
        // Note that this action must not be used on devices
        // older than Android M.
        context.startActivity(
                new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + context.getPackageName())));
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only reports false.
     */
    public static boolean isSDCardPresent() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static boolean isAndroidMOrLater() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }


    private static final String PERMISSION_GRANTED = "permission_granted";
    private static final String KEY_DRAW_PERMISSION = "key_draw_permissions";

    /**
     * Reads only the flag saved by the boolean overload in the permission_granted file, not the
     * system setting; canDrawOverlays asks the system.
     */
    public boolean isDrawPermissionGranted() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PERMISSION_GRANTED, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(KEY_DRAW_PERMISSION, false);
    }

    /**
     * Stores the flag with apply, which writes in the background.
     */
    public void isDrawPermissionGranted(boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                PERMISSION_GRANTED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(KEY_DRAW_PERMISSION, value);
        editor.apply();
    }


    private static final String VIDEO_PREF = "video_pref";
    private static final String KEY_VIDEO_STATE = "key_video_state";

    /**
     * Reads the flag saved by the boolean overload in the video_pref file, false by default.
     */
    public boolean isVideoPlaying() {
        SharedPreferences sharedPref = context.getSharedPreferences(
                VIDEO_PREF, Context.MODE_PRIVATE);
        return sharedPref.getBoolean(KEY_VIDEO_STATE, false);
    }

    /**
     * Stores the flag with apply, which writes in the background.
     */
    public void isVideoPlaying(boolean value) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                VIDEO_PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(KEY_VIDEO_STATE, value);
        editor.apply();
    }


    private static final String MOVIE_SEEK = "movie_seek";
    private static final String KEY_SEEK_COUNT = "key_seek_count";

    /**
     * Saves the count into the movie_seek file with apply.
     */
    public void saveMovieSeekCount(int seek_count) {
        SharedPreferences sharedPref = context.getSharedPreferences(
                MOVIE_SEEK, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(KEY_SEEK_COUNT, seek_count);
        editor.apply();
    }


    /**
     * Despite its name, this overload checks nothing and always opens this package's overlay
     * permission screen; the instance checkPermission() is the storage check.
     */
    public static void checkPermission(Context context) {

        context.startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + context.getPackageName())));
    }



    /**
     * Opens the general overlay permission screen, with no package URI, on Android M and later; on
     * older versions it does nothing.
     */
    public static void canDrawOverlayss(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            context.startActivity(intent);
        }
        return;
    }


    /**
     * Starts this package's overlay settings from sourceActivity only when drawing is not yet
     * allowed; otherwise it just logs.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void OverlayPermission(Context applicationContext, Activity sourceActivity) {

        Log.v("App", "Package Name: " + applicationContext.getPackageName());

        if (!Settings.canDrawOverlays(applicationContext)) {
            Log.v("App", "Requesting Permission" + Settings.canDrawOverlays(applicationContext));
            sourceActivity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + applicationContext.getPackageName())), REQUEST_CODE);
            return;
        } else {
            Log.v("App", "We already have permission for it.");
        }

    }


    /**
     * Suffix checks are case-sensitive, so "PHOTO.JPG" does not count as an image.
     */
    public static boolean isImage(String filePath) {
        if (filePath.endsWith(".png"))
            return true;
        else if (filePath.endsWith(".jpg"))
            return true;
        else if (filePath.endsWith(".jpeg"))
            return true;
        else if (filePath.endsWith(".gif"))
            return true;
        else
            return false;
    }

    /**
     * Case-sensitive like isImage, so "CLIP.MP4" does not count as a video.
     */
    public static boolean isVideo(String filePath) {
        if (filePath.endsWith(".mp4"))
            return true;
        else if (filePath.endsWith(".avi"))
            return true;
        else if (filePath.endsWith(".mkv"))
            return true;
        else
            return false;
    }


    /**
     * Returns densityDpi, the screen density in dots per inch, not a size.
     */
    public static int getDisplayMetrics(Context mContext) {
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics.densityDpi;
    }


    /**
     * Splits the milliseconds into fields with modulo and division. For 3,725,000 ms: seconds 5,
     * minutes 2, hours 1, days 0, giving "1:02:05"; 125,000 ms gives "02:05". Days are taken
     * modulo one week.
     */
    public static String getTimeString(final int mMilliseconds) {
        long seconds = mMilliseconds % 60000L / 1000L;
        long mins = mMilliseconds % 3600000L / 60000L;
        long hours = mMilliseconds % 86400000L / 3600000L;
        long days = mMilliseconds % 604800000L / 86400000L;

        // The static builder still holds the previous result, and format().toString() returns its
        // whole content, so it is cleared first; calls therefore must not run at the same time on
        // different threads.
        stringBuilder.setLength(0);

        String timeString;
        if (days > 0) {
            timeString = formatter.format("%d:%02d:%02d:%02d", days, hours, mins, seconds).toString();
        } else if (hours > 0) {
            timeString = formatter.format("%d:%02d:%02d", hours, mins, seconds).toString();
        } else {
            timeString = formatter.format("%02d:%02d", mins, seconds).toString();
        }
        return timeString;
    }

    /**
     * Unlike getTimeString, hours get two digits. For 3,725,000 ms: hours 1, minutes 62 - 60 = 2,
     * seconds 3725 - 3720 = 5, giving "01:02:05". padTo2Digit only adds a leading "-", as in
     * "-01:02:05".
     */
    public static String getDurationString(long duration, boolean padTo2Digit) {
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration);

        if (hours > 0) {
            return String.format(Locale.getDefault(), "%s%02d:%02d:%02d", padTo2Digit ? "-" : "",
                    hours,
                    minutes - TimeUnit.HOURS.toMinutes(hours),
                    seconds - TimeUnit.MINUTES.toSeconds(minutes));
        } else {
            return String.format(Locale.getDefault(), "%s%02d:%02d", padTo2Digit ? "-" : "",
                    minutes,
                    seconds - TimeUnit.MINUTES.toSeconds(minutes));
        }
    }


    /**
     * With next true it checks urlImage against the database and downloads it only if not found;
     * with next false it goes straight to nextStep. The parameter next hides the field, so the
     * callbacks write the field through PrefManager.this.
     */
    public void mediaSaveApp(Context context, boolean next, String urlImage) {

        primaryClip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();

        Toast.makeText(context, "mediaSaveApp PM type = " + next, Toast.LENGTH_LONG).show();
        if (next) {
            if (database != null) {
                database.fetchDataIaApp(new DataFetchListner() {
                    @Override
                    public void onDeliverData(InstaModel listData) {

                        // A stored match is reported to OnEr as "Downloaded", and nothing is
                        // downloaded.
                        if (onEr != null)
                            onEr.onError("Downloaded");

                        Toast.makeText(context, "Already Downloaded", Toast.LENGTH_LONG).show();
                        PrefManager.this.next = false;
                    }

                    @Override
                    public void onEmptyFile() {
                        PrefManager.this.next = true;
                        nextStep(urlImage);
                    }
                }, urlImage, "");
            }
        } else {
            nextStep(urlImage);
        }

    }



    /**
     * With fromBoolean true, urlImage is downloaded at once as "Notify", without the database
     * lookup or nextStep's link checks. Otherwise the link comes from the clipboard and is
     * downloaded only if the database has no entry for it.
     */
    public void mediaSave(Context context, boolean fromBoolean, String urlImage) {

        primaryClip = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        prefManager = new PrefManager(context);
        // Kept so SaveResultHandler, which runs after the download, knows whether to call OnNfy.
        this.fromBoolean = fromBoolean;
        if (fromBoolean) {
            DownLoadType = "Notify";
            charSequence = urlImage;
            item_url = charSequence;


            // The notification path downloads urlImage unchanged, without the "?__a=1" rewrite.
            downloadTask = new DownloadTask(context, charSequence, mHandler, DownLoadType);

            downloadTask.execute();
            return;
        } else {
            DownLoadType = "Image";
            // A clipboard without text gets the hint for an empty link. urlImage is ignored on
            // this path.
            if (primaryClip == null || primaryClip.getItemAt(0).getText() == null) {
                nextStep("");
                return;
            }
            // Only the first clip item is read.
            charSequence = primaryClip.getItemAt(0).getText().toString();
        }
        if (database != null) {
            database.fetchDataIaApp(new DataFetchListner() {
                @Override
                public void onDeliverData(InstaModel listData) {
                    Toast.makeText(context, "Already Downloaded 01", Toast.LENGTH_LONG).show();
                    next = false;
                }

                @Override
                public void onEmptyFile() {
                    next = true;
                    nextStep(charSequence);
                }
            }, charSequence, "");
        }
    }

    /*called from mediaSave*/
    public void nextStep(String urlImage) {
        // The raw link, query included, is what SaveResultHandler stores, not the rewritten
        // request URL.
        item_url = urlImage;
        Toast.makeText(context, "nextStep urlImage", Toast.LENGTH_LONG).show();
        DownLoadType = "Image";
        // An empty link, such as the empty-clipboard case from mediaSave, only shows the hint
        // toast; a null link would throw here.
        if (!urlImage.isEmpty()) {

            /*Only Instagram links with a "?" part are accepted,
             * story highlights are not supported*/
            if (!urlImage.contains("https://www.instagram.com/")) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("Not_Ins", urlImage);
                Toast.makeText(context, context.getResources().getString(R.string.toast_link_invalid), Toast.LENGTH_SHORT).show();
                return;
            }

            // A link with "?" goes on unless it is a story highlight; a link without "?" is
            // rejected.
            if (urlImage.contains("?")) {

                int isStoryHighlights = urlImage.indexOf("story_highlights");

                if (isStoryHighlights != -1) {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("No_Symbol", urlImage);
                    Toast.makeText(context,
                            context.getResources().getString(R.string.toast_link_invalid), Toast.LENGTH_SHORT).show();

                    return;
                }

                int i = urlImage.indexOf("?");
                String result = urlImage.substring(0, i);
                String url = result + "?__a=1";

                downloadTask = new DownloadTask(context, url, mHandler, DownLoadType);
                downloadTask.execute();
            } else {
                Map<String, String> map = new HashMap<String, String>();
                map.put("No_Symbol", urlImage);
                Toast.makeText(context,
                        context.getResources().getString(R.string.toast_link_invalid), Toast.LENGTH_SHORT).show();
                return;
            }


        } else {
            Toast.makeText(context,
                    context.getResources().getString(R.string.toast_link_hint), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Receives DownloadTask results on mHandler's thread. A MEDIA_LOAD message is recorded in the
     * database first. Then, for any message, OnNfy (notification path only), OnRC and OnHM are
     * called in that order, each only if set.
     */
    class SaveResultHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MEDIA_LOAD) {

                // MEDIA_type 0 means image and 1 video; any other value leaves item_type as it was
                // but still records the save.
                if (msg.getData().getInt(MEDIA_type) == 0) {
                    item_type = "Image";

                    Toast.makeText(context, "Image Saved", Toast.LENGTH_SHORT).show();

                } else if (msg.getData().getInt(MEDIA_type) == 1) {
                    item_type = "Video";
                    Toast.makeText(context, "Video Saved", Toast.LENGTH_SHORT).show();

                }

                itemId = "A1589";

                // The shared instaModel is refilled from the fields set by mediaSave or nextStep
                // before it is added.
                instaModel.setId(itemId);
                instaModel.setItem_url(item_url);
                instaModel.setItem_type(item_type);
                instaModel.setFromDatabase(false);
                database.addDataApp(instaModel);
            }

            // fromBoolean still holds the value from the latest mediaSave call, so a download
            // started through mediaSaveApp follows that earlier choice.
            if (fromBoolean) {
                // case called from notification Download
                stringPath = msg.getData().getString(MEDIA_PATH);
                if (onNfy != null)

                    onNfy.onNotify(stringPath);
            }
            // OnRC receives only the message code, and does so for every message, not just
            // MEDIA_LOAD.
            if (onRC != null) {

                onRC.onReturnCode(msg.what);
            }


            if (onHM != null)

                onHM.onHandleMessage(msg);
        }
    }



    /**
     * Listener for the code of each message SaveResultHandler handles.
     */
    public interface OnRC {

        void onReturnCode(int msg);
    }


    /**
     * Listener for the saved file path on the notification path.
     */
    public interface OnNfy {

        void onNotify(String path);
    }


    /**
     * Listener that receives each handled Message whole.
     */
    public interface OnHM {

        void onHandleMessage(Message msg);
    }


    /**
     * Listener mediaSaveApp uses to report a link that is already stored.
     */
    public interface OnEr {

        void onError(String msg);
    }

}
