/*
 * Downloads the Instagram post whose link is on the clipboard and shows each finished download as
 * a page in a ViewPager. A tap on the save button normalizes the copied link, checks the database
 * for the post and starts a DownloadTask. The task's result message reaches MediaHandler, which
 * adds the page through loadImage and stores a record; a long press skips the database checks. A
 * switch writes "IsOn" or "IsOff" under the "instaSaver" preference and starts or stops
 * InstaService to match. The save button stays disabled while a save is pending, and setAgain
 * re-enables it.
 */
package wbon.live.instant.saver.fragments;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.angads25.toggle.LabeledSwitch;
import com.github.angads25.toggle.interfaces.OnToggledListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import wbon.live.instant.saver.R;
import wbon.live.instant.saver.controller.DataFetchListner;
import wbon.live.instant.saver.controller.DownloadTask;
import wbon.live.instant.saver.controller.PrefManager;
import wbon.live.instant.saver.libraries.MaterialBadgeTextView;
import wbon.live.instant.saver.modal.DataInstaModel;
import wbon.live.instant.saver.modal.InstaModel;
import wbon.live.instant.saver.services.InstaService;

public class InstaFragDownload extends Fragment {
    /**
     * Bundle key that MediaHandler reads from result messages; loadImage reads the same key as a
     * literal string.
     */
    public static final String MEDIA_type = "media_type";
    /**
     * insta and item_url both hold the last normalized link, and the database callbacks download
     * insta. postCode is the segment extracted from that link.
     */
    private String item_type, item_url, insta, postCode, instaSaver;
    DataInstaModel database;
    private Context mContext;
    InstaModel instaModel = new InstaModel();
    /**
     * Created at field initialization, so it handles messages on the looper of the thread that
     * constructs the fragment.
     */
    private Handler mHandler = new MediaHandler();
    private ProgressBar mProgressBar;
    private TextView curruntUrl;


    private MaterialBadgeTextView saveButton, insta_exep,
            slideCount;
    PrefManager prefManager;

    public InstaFragDownload() {
    }

    ViewPagerAdapter vpAdapter;
    View view;
    ScrollView scrollVwInsta;
    LabeledSwitch swchSrvcIS;
    ViewPager viewPager;
    /**
     * Holds the page index last set by showPagePosition or by loadImage.
     */
    int currPagerPosi = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_instagram_download, container, false);
        setupView();
        return view;
    }

    public void setupView() {
        mContext = getContext();
        database = new DataInstaModel(mContext);
        SQLiteDatabase dba = database.getWritableDatabase();
        // The table must exist before the lookups in checkPostCached and checkAlreadyDownloaded
        // run.
        database.createTableInstaApp(dba);
        prefManager = new PrefManager(getContext(), getActivity());
        vpAdapter = new ViewPagerAdapter(getActivity().getSupportFragmentManager());
        scrollVwInsta = view.findViewById(R.id.scrollVwInsta);
        viewPager = view.findViewById(R.id.viewPagerDl);
        curruntUrl = view.findViewById(R.id.curruntUrl);
        swchSrvcIS = view.findViewById(R.id.swchSrvcIS);
        saveButton = view.findViewById(R.id.insta_save);
        insta_exep = view.findViewById(R.id.insta_exep);
        slideCount = view.findViewById(R.id.slideCount);
        mProgressBar = view.findViewById(R.id.load_progressBar);
        saveButton.setOnClickListener(new SaveClickListener());
        // A long press disables the button and downloads straight away, bypassing the database
        // lookups a normal tap performs.
        saveButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                saveButton.setEnabled(false);
                mediaSave(false);
                return true;
            }
        });
        insta_exep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                insta_exep.setVisibility(View.GONE);

            }
        });
        // Pages can also arrive from PrefManager's message callback, which hands loadImage the
        // same kind of Message that MediaHandler receives.
        prefManager.setOnHM(new PrefManager.OnHM() {
            @Override
            public void onHandleMessage(Message message) {
                loadImage(message);
            }
        });
        // Both branches call setAgain, so any reported value, "Downloaded" included, only
        // re-enables the save button.
        prefManager.setOnEr(new PrefManager.OnEr() {
            @Override
            public void onError(String vl) {
                if (vl.equals("Downloaded")) {
                    setAgain();
                } else {
                    setAgain();
                }
            }
        });
        curruntUrl.setVisibility(View.GONE);
        // Only "IsOn" and "IsOff" are acted on. Any other stored value leaves the switch at its
        // layout default and the service untouched.
        instaSaver = prefManager.getString("instaSaver");
        if (instaSaver.equals("IsOn")) {
            if (isServiceRunning(InstaService.class)) {
                Log.d("Service : ", "Already Running!");
            } else {
                //start service
                InstaService.startMnService(getContext(), getActivity());
            }
            // The switch is set before its toggle listener is attached below, so this initial
            // state cannot re-run the listener's start or stop code.
            swchSrvcIS.setOn(true);
        } else if (instaSaver.equals("IsOff")) {
            swchSrvcIS.setOn(false);
            Intent stopInstaIntent = new Intent(mContext, InstaService.class);
            mContext.stopService(stopInstaIntent);
        }
        swchSrvcIS.setOnToggledListener(new OnToggledListener() {
            @Override
            public void onSwitched(LabeledSwitch labeledSwitch, boolean isOn) {
                // Turning on writes the preference before starting the service. Turning off stops
                // the service first, and only if it is running, then writes "IsOff".
                if (isOn) {
                    prefManager.setString("instaSaver", "IsOn");
                    if (isServiceRunning(InstaService.class)) {
                        Log.d("Service : ", "Already Running!");
                    } else {
                        //start service
                        InstaService.startMnService(getContext(), getActivity());
                    }
                    Toast.makeText(mContext, "Instagram Downloader Is On", Toast.LENGTH_LONG).show();
                } else {
                    if (isServiceRunning(InstaService.class)) {
                        InstaService.stopMnService(getContext(), getActivity());
                    }
                    prefManager.setString("instaSaver", "IsOff");
                    Toast.makeText(mContext, "Instagram Downloader Is Off", Toast.LENGTH_LONG).show();
                }
            }
        });
        viewPager.setAdapter(vpAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // During a drag, i is the index of the leftmost visible page, so the counter
                // follows the scroll as well as the final selection.
                showPagePosition(i);
            }

            @Override
            public void onPageSelected(int i) {
                showPagePosition(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

    }

    /**
     * Shows the 1-based page number over the page count and stores i in currPagerPosi. All three
     * branches give (i + 1)/count; for example, i = 1 with 3 pages shows "2/3".
     */
    public void showPagePosition(int i) {
        if (i == 0) {
            slideCount.setText("1" + "/" + vpAdapter.getCount());
            currPagerPosi = 0;
        } else if (i + 1 == vpAdapter.getCount()) {
            slideCount.setText("" + vpAdapter.getCount() + "/" + vpAdapter.getCount());
            currPagerPosi = i;
        } else {
            slideCount.setText(i + 1 + "/" + vpAdapter.getCount());
            currPagerPosi = i;
        }
    }

    /**
     * Compares the fully qualified class name against each running service the ActivityManager
     * reports and returns on the first match.
     */
    private boolean isServiceRunning(Class<InstaService> serviceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds an InstaFragDlNw from the message's "media_type" and "stringPath" and appends it as a
     * page titled "Downloaded N", where N is the new page count ("Downloaded 1" for the first). It
     * then jumps to that page and re-enables the button.
     */
    private void loadImage(Message msg) {
        mProgressBar.setVisibility(View.GONE);
        int itemType = msg.getData().getInt("media_type");
        String stringPath = msg.getData().getString("stringPath");
        Bundle bundle = new Bundle();
        InstaFragDlNw instaFragDlNw = new InstaFragDlNw();
        bundle.putInt("itemType", msg.getData().getInt("media_type"));
        bundle.putString("stringPath", msg.getData().getString("stringPath"));
        instaFragDlNw.setArguments(bundle);
        int cc = vpAdapter.getCount() + 1;
        vpAdapter.addFragment(instaFragDlNw, "Downloaded " + cc);
        // The text is filled in but the view is kept hidden.
        curruntUrl.setText("itemType = " + itemType + "StringPath = " + stringPath);
        curruntUrl.setVisibility(View.GONE);
        // The index passed equals the count, one past the last page; ViewPager clamps it to the
        // last index, so the newly added page is shown.
        viewPager.setCurrentItem(vpAdapter.getCount());
        currPagerPosi = vpAdapter.getCount();
        setAgain();
    }

    /**
     * Restores the idle label and re-enables the button. Errors, duplicates, invalid links, an
     * empty clipboard and added pages all end here.
     */
    private void setAgain() {
        saveButton.setText("Download After Click");
        saveButton.setEnabled(true);
    }

    class SaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // mkdir creates only the last folder and returns false without throwing when a parent
            // is missing or the folder already exists.
            File imagesFolder = new File("/storage/emulated/0/Pictures/InstantSaver/SavePicsVideos/");
            imagesFolder.mkdir();
            // Disabling first keeps a second tap from starting another save before setAgain runs.
            saveButton.setEnabled(false);
            mediaSave(true);
        }
    }

    /**
     * withReq picks the two-step database lookup; false downloads without it. The progress bar is
     * shown here and hidden before returning, and loadImage hides it again when a page arrives.
     */
    private void mediaSave(boolean withReq) {

        mProgressBar.setVisibility(View.VISIBLE);
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData data = clipboard.getPrimaryClip();
        // Only the first clip item is read; an empty or non-text clipboard just re-enables the
        // button.
        if (data != null && data.getItemAt(0).getText() != null) {
            insta = data.getItemAt(0).getText().toString();
            if (insta.contains("https://www.instagram.com/")) {
                saveButton.setText("Checking Link....");
                int r = insta.indexOf("?");
                // links without a query string are used whole
                if (r == -1) {
                    r = insta.length();
                }
                String lastString = insta.substring(0, r);
                // Example: ".../p/ABC/?igsh=x" is cut at its "?" and becomes ".../p/ABC/?__a=1"
                // before the post code is extracted.
                insta = lastString + "?__a=1";
                postCode = PrefManager.extractBetween(insta, "/p/", "/?");
                item_url = insta;
                //check link download
                if (withReq)
                    checkPostCached(postCode);
                else
                    startDownload(insta);
            } else {
                Toast.makeText(mContext, getResources().getString(R.string.toast_link_invalid), Toast.LENGTH_SHORT).show();
                setAgain();
            }
        } else {
            setAgain();
        }
        mProgressBar.setVisibility(View.GONE);

    }

    /**
     * Looks the post code up first. A hit forwards the stored id to checkAlreadyDownloaded, and a
     * miss starts downloading insta at once.
     */
    public void checkPostCached(final String code) {
        new DataInstaModel(mContext).fetchDataIaAppCt(new DataFetchListner() {
            @Override
            public void onDeliverData(InstaModel instaModel) {
                //id, code
                checkAlreadyDownloaded(instaModel.getId(), code);
            }

            @Override
            public void onEmptyFile() {
                startDownload(insta);
            }
        }, code);
    }

    /**
     * Matches on both the stored id and the post code. A hit reports "Already Downloaded" and
     * re-enables the button; a miss downloads.
     */
    public void checkAlreadyDownloaded(String getCode, final String code) {
        database.fetchDataIaApp(new DataFetchListner() {
            @Override
            public void onDeliverData(InstaModel instaModel) {
                Toast.makeText(mContext, "Already Downloaded", Toast.LENGTH_LONG).show();
                setAgain();
            }

            @Override
            public void onEmptyFile() {
                startDownload(insta);
            }
        }, getCode, code);
    }

    /**
     * The "Image" argument is fixed, and MediaHandler learns the real type from the message.
     * Errors are shown in insta_exep, which a tap on it hides again.
     */
    public void startDownload(String insta) {
        //url, mHandler, item_type
        DownloadTask downloadTask = new DownloadTask(mContext, insta, mHandler, "Image");
        downloadTask.setOnExceptionListener(new DownloadTask.ExceptionListener() {
            @Override
            public void onException(String ex, String msg) {
                insta_exep.setText(msg);
                insta_exep.setVisibility(View.VISIBLE);
                setAgain();
            }
        });
        downloadTask.execute();
        saveButton.setText("Downloading....");
    }

    /**
     * The two lists stay the same length because addFragment is their only writer, and pages are
     * never removed.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        private ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        private void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
            // Needed so the ViewPager re-reads getCount and can reach the new page.
            notifyDataSetChanged();
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

    }

    /**
     * Only what == 1 is handled. The page is added first, then a row with id "1", keyed by
     * postCode, is stored.
     */
    private class MediaHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == PrefManager.MEDIA_LOAD) {
                // A media type other than 0 or 1 keeps item_type from the previous result, yet the
                // page and the record are still added.
                if (msg.getData().getInt(MEDIA_type) == 0) {
                    item_type = "Image";
                    Toast.makeText(getContext(), "Image Saved", Toast.LENGTH_SHORT).show();
                } else if (msg.getData().getInt(MEDIA_type) == 1) {
                    item_type = "Video";
                    Toast.makeText(getContext(), "Video Saved", Toast.LENGTH_SHORT).show();
                }
                loadImage(msg);
                // The same instaModel object is reused and overwritten for each stored record.
                instaModel.setId("1");
                instaModel.setUrl_id(postCode);
                instaModel.setItem_url(item_url);
                instaModel.setItem_type(item_type);
                instaModel.setFromDatabase(false);
                database.addDataApp(instaModel);
            }
        }
    }
}
