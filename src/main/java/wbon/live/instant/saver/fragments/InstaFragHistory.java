/*
 * Lists the saved images and videos from one folder on external storage in a two-column grid,
 * newest first. onCreateView inflates the layout and calls setupView. Only when read permission is
 * held, setupView fills imageFiles through listSavedFiles and hands that list to the adapter.
 * Pull-to-refresh empties the list and adapter, then refills and notifies through listSavedFiles.
 * Item clicks from the adapter are passed on to the listener set through setOnItemClickListener,
 * if there is one.
 */
package wbon.live.instant.saver.fragments;

import android.Manifest;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import pub.devrel.easypermissions.EasyPermissions;

import wbon.live.instant.saver.R;
import wbon.live.instant.saver.adapter.InstaHistoryAdp;
import wbon.live.instant.saver.controller.PrefManager;

public class InstaFragHistory extends Fragment {

    /**
     * Stays null until setOnItemClickListener is called, and clicks are dropped while it is null.
     */
    private OnItemClickListener mOnItemClickListener;
    RecyclerView recyclerView, recyclerView1;
    InstaHistoryAdp instaHistoryAdp;
    GridLayoutManager getGlManager, glManager;
    File tempPath;
    LinearLayout first;
    ScrollView scrollViewHy;
    SwipeRefreshLayout swipeRlHy;
    ArrayList<String> imageFiles;
    /**
     * Bare file names, not paths, read once in setupView and walked by refreshItems.
     */
    String fileName[];
    /**
     * Last index that listSavedFiles copies into imageFiles.
     */
    int count;

    /**
     * May be set before or after the view exists, because the adapter callback reads the field
     * only when a click happens.
     */
    public void setOnItemClickListener(InstaFragHistory.OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(String mediaType, String mediaUrl, int position);
    }

    View view;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_instagram_history, container, false);
        setupView();
        return view;
    }

    public void setupView() {

        swipeRlHy = view.findViewById(R.id.swipeRlHy);
        scrollViewHy = view.findViewById(R.id.scrollViewHy);
        recyclerView = view.findViewById(R.id.rViewInsta);
        recyclerView1 = view.findViewById(R.id.rViewVideo);
        first = view.findViewById(R.id.first1);
        first.setVisibility(View.GONE);

        // Without read permission nothing below runs, so no list is built and no refresh listener
        // is set.
        if (EasyPermissions.hasPermissions(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            Log.d("Permission", "Granted");
            tempPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/InstantSaver/SavePicsVideos/");
            if (!tempPath.exists()) {
                // mkdirs also creates any missing parent folders, and its result is ignored.
                tempPath.mkdirs();
            }
            // This name listing is taken once here; refreshItems walks it, while listSavedFiles
            // reads the folder again each time.
            fileName = tempPath.list();
            imageFiles = new ArrayList<>();
            // The list is filled before the adapter exists, so the false flag keeps listSavedFiles
            // from notifying an adapter that is not yet created.
            listSavedFiles(false);
            glManager = new GridLayoutManager(getActivity(), 2);
            getGlManager = new GridLayoutManager(getActivity(), 2);
            // listSavedFiles appends to the same imageFiles object that is passed to the adapter
            // here.
            instaHistoryAdp = new InstaHistoryAdp(getContext(), imageFiles, "");
            recyclerView.setLayoutManager(glManager);
            recyclerView.setAdapter(instaHistoryAdp);

            instaHistoryAdp.setOnItemClickListener(new InstaHistoryAdp.OnItemClickListener() {
                @Override
                public void onItemClick(String mediaType, String mediaUrl, int position) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(mediaType, mediaUrl, position);
                    }
                }
            });

            swipeRlHy.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Clearing first keeps the refill from duplicating entries, and the true flag
                    // makes listSavedFiles notify the adapter once the refill is done.
                    imageFiles.clear();
                    instaHistoryAdp.clearInfo();
                    listSavedFiles(true);
                }
            });
        }
    }

    /**
     * Appends the absolute paths of the newest matching files to imageFiles, up to 101 of them,
     * and stops the refresh spinner on both exits.
     */
    public void listSavedFiles(boolean isReturned) {
        // This guard lets the method run even when setupView has not created the list.
        if (imageFiles == null) {
            imageFiles = new ArrayList<>();
        }
        File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Pictures/InstantSaver/SavePicsVideos/");
        if (!file.exists()) {
            file.mkdirs();
        }

        // Leaves early, with the spinner stopped, when the folder's length() reports 0.
        if (file.length() == 0) {
            swipeRlHy.setRefreshing(false);
            return;
        }

        File[] list = file.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                // Keeps names that PrefManager accepts as an image or a video, plus any name
                // ending in .mp4.
                if (PrefManager.isImage(s)) {
                    return true;
                } else if (PrefManager.isVideo(s)) {
                    return true;
                } else if (s.endsWith(".mp4")) {
                    return true;
                }
                return false;
            }
        });

        int length = list.length;
        // Newest files first
        Arrays.sort(list, new Comparator<File>() {
            @Override
            public int compare(File f1, File f2) {
                // Long.compareTo avoids the overflow that subtracting timestamps could cause. For
                // example, f1 = 1000 and f2 = 2000 returns a positive value, so f2 sorts first.
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
            }
        });

        if (list.length > 0) {
            int fileCount = 0;
            for (File file1 : list) {
                Log.d("Files", "FileName:" + list[0].getName());
                // The file's age in milliseconds; it is only logged.
                long mills = new Date().getTime() - new Date(file1.lastModified()).getTime();
                Log.d("vivz", "differnce is " + mills);
                // Counts min(length, 101) files: 5 files give fileCount = 5, and 250 files stop at
                // fileCount = 101, so at most the 101 newest are listed.
                if (length < 100) {
                    fileCount++;
                } else if (fileCount < 101) {
                    fileCount++;
                } else {
                    break;
                }
            }
            if (fileCount == 1) {
                count = 0;
            } else {
                // count is the last index to add, always fileCount - 1, so the loop below adds
                // exactly fileCount entries.
                count = fileCount - 1;
            }
            for (int i = 0; i <= count; i++) {
                imageFiles.add(list[i].getAbsolutePath());
                // Both notifications fire once, after the last path is appended, and only on a
                // refresh.
                if (i == fileCount - 1 && isReturned) {
                    instaHistoryAdp.notifyDataSetChanged();
                    instaHistoryAdp.notifyData();
                }
            }
        }
        // Reached whether or not any files matched, so the spinner never stays on after a normal
        // listing.
        swipeRlHy.setRefreshing(false);
    }

    public void scrollUp() {
        scrollViewHy.fullScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Appends the bare names from the setupView snapshot that PrefManager accepts as an image or a
     * video. It does not clear the list first, so each call adds the same names again.
     */
    public void refreshItems() {
        for (String file : fileName) {
            Log.i("LOAD", "------------- " + file);
            if (PrefManager.isImage(file)) {
                imageFiles.add(file);
            } else if (PrefManager.isVideo(file)) {
                imageFiles.add(file);
            }
            // Runs once per name inside the loop. With no names, only the final scrollUp runs and
            // the spinner is left as it was.
            instaHistoryAdp.notifyDataSetChanged();
            swipeRlHy.setRefreshing(false);
            scrollViewHy.fullScroll(ScrollView.FOCUS_UP);
        }
        scrollUp();
    }
}
