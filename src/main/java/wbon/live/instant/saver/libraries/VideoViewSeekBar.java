package wbon.live.instant.saver.libraries;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.VideoView;

/**
 * A seek bar bound to a VideoView. It starts, pauses and stops the video; dragging it seeks the
 * video and tells the OnTrackSeek listener. Its progress and max are in milliseconds.
 */
public class VideoViewSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    private VideoView videoView;
    private OnTrackSeek onTrackSeek;

    public interface OnTrackSeek {
        void onTrackSeek();
    }

    public VideoViewSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public void setVideoView(VideoView videoView) {
        this.videoView = videoView;
    }

    public void setOnTrackSeek(OnTrackSeek onTrackSeek) {
        this.onTrackSeek = onTrackSeek;
    }

    public void start() {
        videoView.start();
    }

    public void pause() {
        videoView.pause();
    }

    /** Pauses the video and goes back to its start. */
    public void stop() {
        videoView.pause();
        videoView.seekTo(0);
        setProgress(0);
    }

    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
            videoView.seekTo(progress);
            if (onTrackSeek != null) {
                onTrackSeek.onTrackSeek();
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
