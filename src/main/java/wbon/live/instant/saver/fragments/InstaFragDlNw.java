/*
 * Shows one downloaded item in a card. An itemType of 0 loads the image with Glide, and 1 loads
 * the video paused at its start. A tap on the card toggles video playback and swaps the play/pause
 * icon.
 */
package wbon.live.instant.saver.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.bumptech.glide.Glide;

import wbon.live.instant.saver.R;

public class InstaFragDlNw extends Fragment {
    View view;

    public InstaFragDlNw() {
    }

    CardView videoWHP;
    ImageView imageView, iViewVoPC;
    LinearLayout lLayoutImage, lLayoutVideo;
    VideoView videoView;
    int itemType;
    String stringPath;
    CardView cardView;
    Context context;
    private ViewGroup.LayoutParams rlCardVP, videoWHPC;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.adp_insta_history_items, container, false);
        setupView();
        return view;
    }

    /**
     * Needs arguments holding "itemType" and "stringPath". getArguments is dereferenced directly,
     * so the fragment must receive setArguments before its view is created.
     */
    public void setupView() {
        context = getContext();
        itemType = this.getArguments().getInt("itemType");
        stringPath = this.getArguments().getString("stringPath");
        cardView = view.findViewById(R.id.nwDlCardView);
        lLayoutImage = view.findViewById(R.id.instaImage);
        lLayoutVideo = view.findViewById(R.id.instaVideo);
        imageView = view.findViewById(R.id.IHA_imageView);
        iViewVoPC = view.findViewById(R.id.iViewVoPC);
        videoView = view.findViewById(R.id.IHA_videoView);
        videoWHP = view.findViewById(R.id.videoWHP);
        // Copies the card's width and height into the video holder's params so the video area
        // matches the card.
        rlCardVP = cardView.getLayoutParams();
        videoWHPC = videoWHP.getLayoutParams();
        videoWHPC.width = rlCardVP.width;
        videoWHPC.height = rlCardVP.height;
        videoWHP.setLayoutParams(videoWHPC);
        cardView.setCardBackgroundColor(getResources().getColor(R.color.color2Light));
        // An itemType other than 0 or 1 changes neither layout's visibility.
        if (itemType == 0) {
            Glide.with(context).load(stringPath).into(imageView);
            lLayoutImage.setVisibility(View.VISIBLE);
            lLayoutVideo.setVisibility(View.GONE);
        } else if (itemType == 1) {
            videoView.setVideoPath(stringPath);
            videoView.pause();
            // Seeking to 1 ms after setting the path leaves the paused video positioned at its
            // start before any tap.
            videoView.seekTo(1);
            lLayoutImage.setVisibility(View.GONE);
            lLayoutVideo.setVisibility(View.VISIBLE);
        }
        cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on image items do nothing. For video, the icon shows the action the next
                // tap will take.
                if (itemType == 1) {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        iViewVoPC.setImageResource(R.drawable.icon_vp_play);
                    } else {
                        videoView.start();
                        iViewVoPC.setImageResource(R.drawable.icon_vp_pause);
                    }
                }
            }
        });
    }

}
