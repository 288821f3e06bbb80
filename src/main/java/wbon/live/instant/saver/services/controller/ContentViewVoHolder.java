/*
 * Inflates a floating video panel, binds its VideoView to a seek bar and starts playing the given
 * URL. It also runs play, pause and stop buttons, a controller strip that hides itself, elapsed
 * and remaining time labels, and slide-in and slide-out animations of the panel. Construction runs
 * initContent, which finds the views, wires the listeners and starts playback. Both constructors
 * call initContent, so every instance begins playing at once. Once the VideoView reports it is
 * prepared, mHandler re-posts mUpdateCounters every UPDATE_INTERVAL ms, and the play, pause, stop
 * and completion handlers start or remove that loop.
 */
package wbon.live.instant.saver.services.controller;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import wbon.live.instant.saver.R;
import wbon.live.instant.saver.controller.PrefManager;
import wbon.live.instant.saver.libraries.MaterialBadgeTextView;
import wbon.live.instant.saver.libraries.VideoViewSeekBar;

/**
 * The holder listens to both preview animations, so onAnimationEnd must compare the animation
 * against preWebviewOut to tell them apart.
 */
public class ContentViewVoHolder implements Animation.AnimationListener {


    public CardView cardVP = null;
    VideoView mVideoView;
    VideoViewSeekBar mVideoViewSeekBar;

    private View mRoot;
    private View mPreviewRoot;
    private boolean mVisible;
    /**
     * This flag is set only in onPrepared. Until then mUpdateCounters returns without rescheduling
     * itself, so a post made before preparation is dropped.
     */
    private boolean mIsPrepared;
    /**
     * new Handler() binds to the constructing thread's Looper, so the holder must be built on a
     * thread that has one, such as the main thread.
     */
    private Handler mHandler = new Handler();

    private String mUrl;
    private String isCacheOk = "NotOk";

    private Context context;
    private Activity activity = new Activity();
    private AppCompatActivity appComAv = new AppCompatActivity();


    private Animation preWebviewOut;
    private Animation preWebviewIn;
    private static final int UI_ANIMATION_DELAY = 300;
    private final Handler mHideHandler = new Handler();

    public CardView cViewVoUp;
    TextView textVoUrl;
    private ImageView control_vp_play, rotate, control_vp_stop;

    LinearLayout vo_controller;

    MaterialBadgeTextView durationPlaying;
    MaterialBadgeTextView durationLeft;
    
    /**
     * The interval is in milliseconds, so the labels and seek bar refresh about ten times a second
     * while the loop runs.
     */
    private static final int UPDATE_INTERVAL = 100;
    PrefManager prefManager;

    private ActionBar actionBar;

    private int initialXcVP;
    private int initialYcVP;

    /**
     * These layout params are captured once in initContent, and the rotate handler reads width and
     * height from this same object.
     */
    private ViewGroup.LayoutParams rlCardVP;

    private OnOrientationListener orientationListener;
    private int orientation;

    public void setOnOrientationListener(OnOrientationListener listener) {
        orientationListener = listener;
    }

    public interface OnOrientationListener {
        void onRotate(int orientation, int w, int h);
    }

    /**
     * initContent sets mUrl again from its parameter, so both constructors end with mUrl holding
     * the URL. This one leaves actionBar null.
     */
    public ContentViewVoHolder(Context context, String url) {
        this.context = context;
        this.mUrl = url;
        initContent(mUrl);
    }

    public ContentViewVoHolder(Context context, ActionBar actionBar, String url) {
        this.actionBar = actionBar;
        this.context = context;
        initContent(url);
    }

    public void initContent(final String mUrl) {
        // Inflating with a null parent means the root's XML layout_ attributes take effect only
        // once the caller attaches mRoot. mPreviewRoot is the same view.
        mRoot = LayoutInflater.from(context).inflate(R.layout.float_lyot_content_view_vo, null);
        mPreviewRoot = mRoot;

        preWebviewOut = AnimationUtils.loadAnimation(context, R.anim.out_to_right);
        preWebviewIn = AnimationUtils.loadAnimation(context, R.anim.in_from_right);
        preWebviewIn.setAnimationListener(this);
        preWebviewOut.setAnimationListener(this);

        prefManager = new PrefManager(context);
        cardVP = mRoot.findViewById(R.id.cViewVoSrvc);
        cViewVoUp = mRoot.findViewById(R.id.cViewVoUp);
        mVideoView = mRoot.findViewById(R.id.videoViewSrvc);
        vo_controller = mRoot.findViewById(R.id.vo_controller);
        mVideoViewSeekBar = mRoot.findViewById(R.id.mediaSeekBar);

        control_vp_play = mRoot.findViewById(R.id.control_vp_play);
        control_vp_stop = mRoot.findViewById(R.id.control_vp_stop);
        textVoUrl = mRoot.findViewById(R.id.textVoUrl);
        rotate = mRoot.findViewById(R.id.control_vp_rotate);

        durationPlaying = mRoot.findViewById(R.id.durationPlaying);
        durationLeft = mRoot.findViewById(R.id.durationLeft);
        rlCardVP = cardVP.getLayoutParams();
        textVoUrl.setVisibility(View.GONE);
        rotate.setEnabled(false);
        rotate.setVisibility(View.GONE);

        this.mUrl = mUrl;
        // The seek bar is bound before the listeners are wired and playback starts, so its start,
        // pause and stop act on this VideoView.
        mVideoViewSeekBar.setVideoView(mVideoView);

        clickListners();
        videoListeners();
        initializeVideoView(mUrl, false);
    }

    private void clickListners() {

        cardVP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showController();
            }
        });

        cViewVoUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cViewVoUp.setVisibility(View.GONE);
            }
        });

        // Pausing removes the pending counter runnable so the labels freeze. Starting posts it at
        // once, and it then reschedules itself every 100 ms.
        control_vp_play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoViewSeekBar.isPlaying()) {
                    mVideoViewSeekBar.pause();
                    control_vp_play.setImageResource(R.drawable.icon_vp_play);
                    mHandler.removeCallbacks(mUpdateCounters);
                } else {
                    mVideoViewSeekBar.start();
                    control_vp_play.setImageResource(R.drawable.icon_vp_pause);
                    mHandler.post(mUpdateCounters);
                }
            }
        });

        // The icon is reset to play, and one counter run is posted so the labels show the position
        // after stopping.
        control_vp_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mVideoViewSeekBar.isPlaying()) {
                    mVideoViewSeekBar.stop();
                }
                control_vp_play.setImageResource(R.drawable.icon_vp_play);
                mHandler.post(mUpdateCounters);
            }
        });

        vo_controller.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showController();
            }
        });

        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initialXcVP = rlCardVP.width;
                initialYcVP = rlCardVP.height;

                // Integer.valueOf throws NumberFormatException if a stored string is not a decimal
                // integer.
                String strScWid = prefManager.getString("screenWh");
                String strScHet = prefManager.getString("screenHt");
                int intScWid = Integer.valueOf(strScWid);
                int intScHet = Integer.valueOf(strScHet);

                // Configuration orientation is ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE,
                // passed to the listener with the stored screen size.
                orientation = context.getResources().getConfiguration().orientation;

                if (orientationListener != null) {
                    orientationListener.onRotate(orientation, intScWid, intScHet);
                }
            }
        });


    }

    private void videoListeners() {
        // Preparation starts the counter loop. The icon shows pause because initializeVideoView
        // already called start.
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mIsPrepared = true;
                mHandler.post(mUpdateCounters);
                control_vp_play.setImageResource(R.drawable.icon_vp_pause);
            }
        });

        // When playback ends, the counter loop is removed, leaving the labels at their last
        // values.
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mHandler.removeCallbacks(mUpdateCounters);
                control_vp_play.setImageResource(R.drawable.icon_vp_play);
            }
        });

        mVideoViewSeekBar.setOnTrackSeek(new VideoViewSeekBar.OnTrackSeek() {
            @Override
            public void onTrackSeek() {

            }
        });
    }

    /**
     * Leaves the play icon and the counter loop as they are, so the labels keep refreshing while
     * paused.
     */
    public void videoPause() {
        mVideoView.pause();
        mVideoViewSeekBar.pause();
    }

    public void initializeVideoView(String movie_url, boolean isOnline) {

        // setVideoURI prepares asynchronously, so the duration read two lines below comes before
        // onPrepared has fired.
        Uri video = Uri.parse(movie_url);
        mVideoView.setVideoURI(video);
        mVideoView.start();
        mVideoViewSeekBar.start();
        mVideoViewSeekBar.setSecondaryProgress(mVideoView.getDuration());
        // This hide is scheduled whether or not showController() below shows the controller.
        vo_controller.postDelayed(new Runnable() {
            @Override
            public void run() {
                vo_controller.setVisibility(View.GONE);
            }
        }, 8800);
        showController();
    }

    // Shows the hidden controller and hides it again after a delay.
    private void showController() {
        // The check makes taps while the strip is visible do nothing. For example, taps at 0 s and
        // 3 s both leave a single hide at 8.8 s.
        if (vo_controller.getVisibility() == View.GONE) {
            vo_controller.setVisibility(View.VISIBLE);
            vo_controller.postDelayed(new Runnable() {
                @Override
                public void run() {
                    vo_controller.setVisibility(View.GONE);
                }
            }, 8800);
        }
    }

    /**
     * Positions and durations are in milliseconds, and the int casts hold values up to about 24
     * days.
     */
    private final Runnable mUpdateCounters = new Runnable() {
        public void run() {
            if (mHandler != null && mIsPrepared && mVideoViewSeekBar != null && mVideoView != null) {
                long currentPosition = mVideoView.getCurrentPosition();
                long duration = mVideoView.getDuration();
                // Clamping keeps the remaining time from going negative. For example, position
                // 125000 with duration 120000 becomes 120000, so durationLeft shows zero.
                if (currentPosition > duration) {
                    currentPosition = duration;
                }

                durationPlaying.setText(PrefManager.getDurationString(currentPosition, false));
                durationLeft.setText(PrefManager.getDurationString(duration - currentPosition, true));

                // The progress is set before the max, both in milliseconds, so the seek bar's fill
                // is position over duration.
                mVideoViewSeekBar.setProgress((int) currentPosition);
                mVideoViewSeekBar.setMax((int) duration);

                if (mHandler != null) {
                    mHandler.postDelayed(this, UPDATE_INTERVAL);
                }

                // textVoUrl is set GONE in initContent, so this line writes to a view that is not
                // shown.
                textVoUrl.setText("Cache = " + isCacheOk + " mUrl = " + mUrl + " GSP = " + mVideoViewSeekBar.getSecondaryProgress());
            }
        }
    };

    public View getmRoot() {
        return mRoot;
    }

    public View getmPreviewRoot() {
        return mPreviewRoot;
    }

    /**
     * Visibility turns GONE only in onAnimationEnd, so the panel stays visible while it slides
     * out.
     */
    public void hidePreviewRoot() {
        getmPreviewRoot().startAnimation(preWebviewOut);
    }

    /**
     * Unlike hiding, the view is made visible right away so the slide-in animation can be seen.
     */
    public void showPreviewRoot() {
        getmPreviewRoot().startAnimation(preWebviewIn);
        getmPreviewRoot().setVisibility(View.VISIBLE);
    }


    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Comparison is by reference, so the in animation ending leaves visibility unchanged.
        if (animation == preWebviewOut) {
            getmPreviewRoot().setVisibility(View.GONE);
        }

    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
