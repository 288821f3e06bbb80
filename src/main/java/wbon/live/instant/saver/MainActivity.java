/*
 * Main screen of the app: a two-tab pager (download and history), preview cards that show an image
 * or play a video picked from the history tab, a drawer with feedback and bug-report forms, and a
 * web page loaded on demand into an embedded WebView. onCreate binds the views, reads the stored
 * session token and the device ANDROID_ID, and, when online, posts them to a registration endpoint
 * through Volley; the reply's session token and page address are saved in PrefManager for later
 * runs. Report text goes through ReportSender, whose status callback resets the send buttons. The
 * back button closes open overlays one at a time in a fixed priority before leaving the activity.
 */
package wbon.live.instant.saver;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import wbon.live.instant.saver.controller.ReportSender;
import wbon.live.instant.saver.controller.AppController;
import wbon.live.instant.saver.controller.PrefManager;
import wbon.live.instant.saver.controller.Utility;
import wbon.live.instant.saver.fragments.InstaFragDownload;
import wbon.live.instant.saver.fragments.InstaFragHistory;
import wbon.live.instant.saver.libraries.MaterialBadgeTextView;
import wbon.live.instant.saver.services.controller.ContentViewVoHolder;

/**
 * Implements the navigation listener so taps on the drawer menu arrive at
 * onNavigationItemSelected, registered in onCreate.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    TabLayout tabLayout;
    ViewPager viewPager;
    ActionBar actionBar;
    /**
     * Created as a field so the same instance is handed to the pager adapter.
     */
    InstaFragDownload instaFragDownload = new InstaFragDownload();
    private ContentViewVoHolder contentViewVoHolder;
    CardView prvwImageCv, prvwVoCv, prvwCvWA;
    ImageView imageView;
    DrawerLayout drawer;
    NavigationView navigationView;
    Animation slideUpAnimation, slideDownAnimation;
    WebView mWebView;
    /**
     * Kept as a field because setupViewPager both adds it to the adapter and attaches the
     * item-click listener to this same instance.
     */
    InstaFragHistory instaFragHistory = new InstaFragHistory();
    /**
     * Holds "0" until GetWebPage has started a load and "1" after, so the About item loads the
     * page at most once per activity instance.
     */
    String web_page = "0";
    PrefManager prefManager;
    LinearLayout repoFBackLayout, repoBugIssueLayout;
    EditText etTextPostBugIssue, etTextPostFbackApp;
    MaterialBadgeTextView btnSendReportApp, btnSendFeedback;
    ReportSender reportSender;
    String add_N_Url;
    RoundedImageView btnDrawer;
    String app_code;
    String app_version;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        actionBar = getSupportActionBar();
        prefManager = new PrefManager(this);
        reportSender = new ReportSender(this);
        tabLayout = findViewById(R.id.TabLayout);
        viewPager = findViewById(R.id.PagerInsta);
        prvwImageCv = findViewById(R.id.prvwImageCv);
        prvwVoCv = findViewById(R.id.prvwVoCv);
        prvwCvWA = findViewById(R.id.prvwCvWA);
        imageView = findViewById(R.id.CvImageView);
        drawer = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.main_navigation_view);
        mWebView = findViewById(R.id.web_view);
        repoFBackLayout = findViewById(R.id.repoFBackLayout);
        repoBugIssueLayout = findViewById(R.id.repoBugIssueLayout);
        etTextPostBugIssue = findViewById(R.id.etTextPostBugIssue);
        etTextPostFbackApp = findViewById(R.id.etTextPostFbackApp);
        btnSendReportApp = findViewById(R.id.btnSendReportApp);
        btnSendFeedback = findViewById(R.id.btnSendFeedback);
        btnDrawer = findViewById(R.id.btnDrawer);

        // Both values must be set before sendTokenToServer runs, since its URL and POST parameters
        // are built from SessionID and deviceID.
        SessionID = prefManager.getString("sessionIdToken");
        deviceID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        btnDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.openDrawer(GravityCompat.END);
            }
        });

        // Registration is tried only when a network is available; offline, the user sees a toast
        // and this class makes no retry.
        if (Utility.isNetworkAvailable(this)) {
            sendTokenToServer();
        } else {
            Toast.makeText(MainActivity.this, "Check Your Internet Connection", Toast.LENGTH_SHORT).show();
        }

        navigationView.setNavigationItemSelectedListener(this);

        // The holder must exist before showContentVoView, which attaches its root view to the
        // video card, and before history clicks call initializeVideoView.
        contentViewVoHolder = new ContentViewVoHolder(getApplicationContext(), actionBar, PrefManager.tempVideoUrl);
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slid_up_notify);
        slideDownAnimation = AnimationUtils.loadAnimation(this, R.anim.slid_down_av);
        tabLayout.setupWithViewPager(viewPager);
        // A limit of 4 is more than the two pages added, so both fragments stay alive while the
        // user swipes between tabs.
        viewPager.setOffscreenPageLimit(4);
        setupViewPager(viewPager);
        // Passing the saved bundle lets setupWbView restore the WebView's state after a
        // configuration change.
        setupWbView(savedInstanceState);
        showContentVoView(contentViewVoHolder.getmRoot());
    }

    String deviceID, SessionID, AppRUrl;

    /**
     * Page order follows the addFragment calls: position 0 is "Download" and position 1 is
     * "History", and getPageTitle supplies those strings as tab titles.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(instaFragDownload, "Download");
        adapter.addFragment(instaFragHistory, "History");
        instaFragHistory.setOnItemClickListener(new InstaFragHistory.OnItemClickListener() {
            @Override
            public void onItemClick(String mediaType, String mediaUrl, int position) {
                // Only the media types "Image" and "Video" open a card; any other type string is
                // ignored.
                if (mediaType.equals("Image")) {
                    prvwImageCv.setVisibility(View.VISIBLE);
                    Glide.with(getApplicationContext())
                            .load(mediaUrl)
                            .into(imageView);
                    animateCard("Show", prvwImageCv);
                } else if (mediaType.equals("Video")) {
                    prvwVoCv.setVisibility(View.VISIBLE);
                    // The second argument is passed as false here; its meaning lies in
                    // ContentViewVoHolder.
                    contentViewVoHolder.initializeVideoView(mediaUrl, false);
                    animateCard("Show", prvwVoCv);
                }
            }
        });
        viewPager.setAdapter(adapter);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void setupWbView(Bundle savedInstanceState) {
        // JavaScript is switched on, then setUpWebViewDefaults runs, and only then are the custom
        // clients installed, so MyClient replaces the plain client set inside the defaults.
        mWebView.getSettings().setJavaScriptEnabled(true);
        setUpWebViewDefaults(mWebView);
        mWebView.setWebViewClient(new MyClient());
        mWebView.setWebChromeClient(new GoogleClient());
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Clear cache
        mWebView.clearCache(true);
        // Cache and history are wiped first, so a restored bundle is the only source of
        // back/forward entries.
        mWebView.clearHistory();
        if (savedInstanceState != null)
            mWebView.restoreState(savedInstanceState);
    }

    @TargetApi(11)
    private void setUpWebViewDefaults(WebView webView) {
        WebSettings settings = webView.getSettings();

        // Enable Javascript
        settings.setJavaScriptEnabled(true);

        // Use WideViewport and Zoom out if there is no viewport defined
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        // Enable pinch to zoom
        settings.setBuiltInZoomControls(true);

        // setDisplayZoomControls exists from API 11, but the test is strictly greater, so on
        // exactly API 11 the zoom buttons stay visible.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // Hide the zoom controls
            settings.setDisplayZoomControls(false);
        }

        // Enable remote debugging via chrome://inspect in debuggable builds
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // This client is overwritten immediately afterwards in setupWbView by MyClient, because
        // setupWbView calls this method first.
        mWebView.setWebViewClient(new WebViewClient());
    }

    /**
     * Starts the video card hidden, attaches the player view, and wires the two report forms and
     * the ReportSender callback; it runs once from onCreate.
     */
    private void showContentVoView(View v) {
        prvwVoCv.setVisibility(View.GONE);
        // Adding a view that already has a parent throws an IllegalStateException, so the player
        // root is attached only when it is still detached.
        if (v.getParent() == null) {
            prvwVoCv.addView(v);
        }

        etTextPostBugIssue.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The button is enabled for any non-empty text, so text made only of spaces still
                // counts as sendable.
                if (etTextPostBugIssue.getText().toString().isEmpty()) {
                    btnSendReportApp.setEnabled(false);
                } else {
                    btnSendReportApp.setEnabled(true);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etTextPostFbackApp.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (etTextPostFbackApp.getText().toString().isEmpty()) {
                    btnSendFeedback.setEnabled(false);
                } else {
                    btnSendFeedback.setEnabled(true);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        btnSendReportApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSendReportApp.setText("Reporting");
                // Disabling the button blocks repeat sends until the response listener calls
                // resetSendButtons.
                btnSendReportApp.setEnabled(false);
                btnSendReportApp.setBackgroundColor(getResources().getColor(R.color.color2Light));
                // Both forms pass the same first argument to sendReport; the second argument
                // ("repRBP" here, "repoSF" for feedback) tells the two kinds apart.
                reportSender.sendReport("RepoAppSF", "repRBP", etTextPostBugIssue.getText().toString());
                repoBugIssueLayout.setVisibility(View.GONE);
            }
        });

        btnSendFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSendFeedback.setText("Feedback Sending");
                btnSendFeedback.setEnabled(false);
                btnSendFeedback.setBackgroundColor(getResources().getColor(R.color.color2Light));
                reportSender.sendReport("RepoAppSF", "repoSF", etTextPostFbackApp.getText().toString());
                repoFBackLayout.setVisibility(View.GONE);
            }
        });

        reportSender.setOnResponseListener(new ReportSender.OnResponseListener() {
            @Override
            public void onResponse(String repoStatus) {
                // The status string picks the branch: "SuccessfullyRepoSF" clears the feedback
                // text and "SuccessfullyReported" clears both texts. "Successfully" clears
                // neither, and any other string is shown in an error toast. Every branch
                // re-enables both buttons.
                if (repoStatus.equals("Successfully")) {
                    repoBugIssueLayout.setVisibility(View.GONE);
                    repoFBackLayout.setVisibility(View.GONE);
                    resetSendButtons();
                } else if (repoStatus.equals("SuccessfullyRepoSF")) {
                    // Feedback submitted successfully
                    repoBugIssueLayout.setVisibility(View.GONE);
                    repoFBackLayout.setVisibility(View.GONE);
                    etTextPostFbackApp.setText("");
                    resetSendButtons();
                    Toast.makeText(MainActivity.this, "Your Feedback Successfully Submitted", Toast.LENGTH_SHORT).show();
                } else if (repoStatus.equals("SuccessfullyReported")) {
                    // Issue report submitted successfully
                    repoBugIssueLayout.setVisibility(View.GONE);
                    repoFBackLayout.setVisibility(View.GONE);
                    etTextPostBugIssue.setText("");
                    etTextPostFbackApp.setText("");
                    resetSendButtons();
                    Toast.makeText(MainActivity.this, "Successfully Reported", Toast.LENGTH_SHORT).show();
                } else {
                    resetSendButtons();
                    Toast.makeText(MainActivity.this, "Some Error In " + repoStatus, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Loads the about page into the WebView. A stored address of literally "Null" selects the
     * fixed default page; any other stored value is loaded as is.
     */
    private void GetWebPage() {
        add_N_Url = prefManager.getString("add_N_Url");
        if (Utility.isNetworkAvailable(this)) {
            app_code = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            app_version = "InstantSaver_v1";
            if (add_N_Url.equals("Null")) {
                mWebView.loadUrl("http://admin.appserver.example/Apps/Android/GooglePlay/InstantSaver/app_web_view_ad_url.php");
            } else {
                mWebView.loadUrl(add_N_Url);
            }
            // The flag changes only after a load has started, so a tap while offline leaves it at
            // "0" and the next About tap tries again.
            web_page = "1";
        } else {
            Toast.makeText(MainActivity.this, "Check Your Internet Connection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Both buttons are restored together, whichever one was used, because a single ReportSender
     * callback serves both forms.
     */
    public void resetSendButtons() {
        btnSendReportApp.setText("Send Report");
        btnSendReportApp.setEnabled(true);
        btnSendReportApp.setBackgroundColor(getResources().getColor(R.color.color2));

        btnSendFeedback.setText("Send Feedback");
        btnSendFeedback.setEnabled(true);
        btnSendFeedback.setBackgroundColor(getResources().getColor(R.color.color2));
    }

    private void sendTokenToServer() {
        // sessionToken and deviceID travel twice: in this query string and again as POST body
        // fields from getParams below.
        AppRUrl = "https://admin.appserver.example/Apps/Android/GooglePlay/InstantSaver/app_device_registration.php?sessionToken=" +
                SessionID + "&deviceID=" + deviceID + "&AppReffCode=OwnReffCode&ReferralCode=GooglePlayApp&app_version_code=InstantSaverV_1_1";
        // Tag used to cancel the request
        String tag_string_req = "req_login";
        StringRequest strReq = new StringRequest(Request.Method.POST, AppRUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    // On a reply with error false, the three user fields are stored in PrefManager
                    // and the session and page fields are updated in memory; on error true, the
                    // server's error_msg is shown instead.
                    boolean error = jObj.getBoolean("error");
                    // Check for error node in json
                    if (!error) {
                        // The value is discarded, but getString still throws JSONException when
                        // "userid" is absent, so such a reply ends in the JSON-error toast and
                        // nothing is stored.
                        jObj.getString("userid");
                        JSONObject user = jObj.getJSONObject("user");
                        prefManager.setString("sessionIdToken", user.getString("sessionIdToken"));
                        prefManager.setString("add_N_Url", user.getString("add_N_Url"));
                        prefManager.setString("splashTag", user.getString("splashTag"));
                        SessionID = user.getString("sessionIdToken");
                        add_N_Url = user.getString("add_N_Url");
                    } else {
                        // Get the error message
                        String errorMsg = jObj.getString("error_msg");
                        Toast.makeText(getApplicationContext(),
                                "error_msg " + errorMsg, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    // Any missing key or malformed body lands here, after the keys already stored
                    // by earlier setString calls have been kept.
                    Toast.makeText(getApplicationContext(), "Json Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network and HTTP failures from Volley only produce a toast; saved preferences
                // stay as they were.
                Toast.makeText(getApplicationContext(),
                        "VolleyError " + error.getMessage(), Toast.LENGTH_LONG).show();
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                // Posting parameters
                Map<String, String> params = new HashMap<String, String>();
                params.put("sessionToken", SessionID);
                params.put("deviceID", deviceID);
                return params;
            }

        };
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    /**
     * Any status other than "Show" or "Hide" still rebinds the listeners but starts no animation.
     */
    public void animateCard(String status, View cView) {
        setCardAnimationListeners(cView);
        if (status.equals("Show")) {
            cView.startAnimation(slideUpAnimation);
        } else if (status.equals("Hide")) {
            cView.startAnimation(slideDownAnimation);
        }
    }

    /**
     * Both animations are single shared objects, so each call replaces their listeners and binds
     * them to the view passed last. After animateCard("Hide", prvwVoCv), for example, the end of
     * the slide-down sets only the video card to GONE.
     */
    public void setCardAnimationListeners(final View cView) {
        slideUpAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Visibility is set when the slide-up starts, so the card is on screen for the
                // whole animation.
                cView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        slideDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The card is set to GONE only when the slide-down ends, so the motion stays
                // visible until it finishes.
                cView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Feedback and bug report only reveal their forms; About fetches the page if it has not
        // been loaded yet and then shows its card. The drawer is not closed here.
        switch (item.getItemId()) {
            case R.id.nav_feedback:
                repoFBackLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.nav_report_bug:
                repoBugIssueLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.nav_about_app:
                if (web_page.equals("0")) {
                    GetWebPage();
                }
                prvwCvWA.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
        // Returning true marks the tapped item as handled and selected.
        return true;
    }

    @Override
    public void onBackPressed() {
        // Overlays close one per press in this order: feedback form, bug form, about card, drawer,
        // image card, video card. With the feedback form and the drawer both open, for example,
        // the first press hides only the form.
        if (repoFBackLayout.getVisibility() == View.VISIBLE) {
            repoFBackLayout.setVisibility(View.GONE);
        } else if (repoBugIssueLayout.getVisibility() == View.VISIBLE) {
            repoBugIssueLayout.setVisibility(View.GONE);
        } else if (prvwCvWA.getVisibility() == View.VISIBLE) {
            prvwCvWA.setVisibility(View.GONE);
            animateCard("Hide", prvwCvWA);
        } else if (drawer.isDrawerOpen(GravityCompat.END)) {
            // While the drawer is open, back first walks the WebView's history and closes the
            // drawer only when no earlier page is left.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                drawer.closeDrawer(GravityCompat.END);
            }
        } else if (prvwImageCv.getVisibility() == View.VISIBLE) {
            prvwImageCv.setVisibility(View.GONE);
            animateCard("Hide", prvwImageCv);
        } else if (prvwVoCv.getVisibility() == View.VISIBLE) {
            // Playback is paused before the card is hidden, so audio does not continue off screen.
            contentViewVoHolder.videoPause();
            animateCard("Hide", prvwVoCv);
            prvwVoCv.setVisibility(View.GONE);
        } else
            super.onBackPressed();
    }

    /**
     * The two lists are kept in step by addFragment, so index i in each refers to the same page.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions come from the pager and stay below getCount, which is the size of the
            // fragment list.
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        private void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    /**
     * Only forwards progress to the base class; it adds no behaviour of its own.
     */
    class GoogleClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    }

    class MyClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        /**
         * Every link is loaded in this same WebView instead of being handed to another app;
         * returning true tells the WebView that the app has handled the URL.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }
}
