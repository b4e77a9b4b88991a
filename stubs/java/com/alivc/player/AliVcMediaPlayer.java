/*
 * Plays a URL through android.media.MediaPlayer. prepareAndPlay resets the player, prepares
 * asynchronously and arms a timeout that resets and reports MEDIA_ERROR_TIMED_OUT. Once prepared,
 * the player applies the scaling mode, calls the prepared listener, starts, calls the frame-info
 * listener and starts an empty PCM callback once a second. The prepared flag gates pause, resume,
 * seek, duration and position, and reset clears it along with both pending callbacks on the
 * main-looper Handler.
 */
package com.alivc.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceView;

/**
 * Stand-in for the Aliyun player SDK's AliVcMediaPlayer (the SDK is not served by any registry):
 * the members PlayTVLayout calls, handing the work to android.media.MediaPlayer. Listeners are
 * called on the main thread. No playing cache: streams are played from their URL.
 */
public class AliVcMediaPlayer implements MediaPlayer {

    private final android.media.MediaPlayer player = new android.media.MediaPlayer();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean prepared;
    private int timeoutMs = 15000;
    private VideoScalingMode scalingMode = VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING;

    private MediaPlayerPreparedListener preparedListener;
    private MediaPlayerPcmDataListener pcmDataListener;
    private MediaPlayerFrameInfoListener frameInfoListener;
    private MediaPlayerErrorListener errorListener;
    private MediaPlayerCompletedListener completedListener;
    private MediaPlayerSeekCompleteListener seekCompleteListener;
    private MediaPlayerStoppedListener stoppedListener;

    private final Runnable timeoutCheck = new Runnable() {
        @Override
        public void run() {
            reset();
            error(android.media.MediaPlayer.MEDIA_ERROR_TIMED_OUT, "timeout");
        }
    };

    private final Runnable pcmTick = new Runnable() {
        @Override
        public void run() {
            if (isPlaying() && pcmDataListener != null) {
                pcmDataListener.onPcmData(new byte[0], 0);
            }
            handler.postDelayed(this, 1000);
        }
    };

    public AliVcMediaPlayer(Context context, SurfaceView surfaceView) {
        player.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(android.media.MediaPlayer mp) {
                prepared = true;
                handler.removeCallbacks(timeoutCheck);
                mp.setVideoScalingMode(scalingMode.androidMode);
                if (preparedListener != null) preparedListener.onPrepared();
                mp.start();
                if (frameInfoListener != null) frameInfoListener.onFrameInfoListener();
                handler.removeCallbacks(pcmTick);
                handler.post(pcmTick);
            }
        });
        player.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(android.media.MediaPlayer mp) {
                handler.removeCallbacks(pcmTick);
                if (completedListener != null) completedListener.onCompleted();
            }
        });
        player.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(android.media.MediaPlayer mp, int what, int extra) {
                reset();
                error(what, "play error " + what + "/" + extra);
                return true;
            }
        });
        player.setOnSeekCompleteListener(new android.media.MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(android.media.MediaPlayer mp) {
                if (seekCompleteListener != null) seekCompleteListener.onSeekCompleted();
            }
        });
    }

    private void error(int code, String msg) {
        if (errorListener != null) errorListener.onError(code, msg);
    }

    /** Plays url once it is prepared; an error or no answer within the timeout reaches the error listener. */
    public void prepareAndPlay(String url) {
        reset();
        try {
            player.setDataSource(url);
            player.prepareAsync();
            handler.postDelayed(timeoutCheck, timeoutMs);
        } catch (Exception e) {
            reset();
            error(android.media.MediaPlayer.MEDIA_ERROR_UNSUPPORTED, String.valueOf(e.getMessage()));
        }
    }

    public void setVideoSurface(Surface surface) {
        player.setSurface(surface);
    }

    /** The real SDK re-lays its renderer here; android.media.MediaPlayer follows the surface itself. */
    public void setSurfaceChanged() {
    }

    public void setVideoScalingMode(VideoScalingMode mode) {
        scalingMode = mode;
    }

    public void setTimeout(int ms) {
        timeoutMs = ms;
    }

    /** The real SDK keeps on-demand streams on disk; the stand-in streams from the URL each time. */
    public void setPlayingCache(boolean enable, String dir, int maxSeconds, long maxSizeMb) {
    }

    public void pause() {
        if (prepared) player.pause();
    }

    public void resume() {
        if (prepared) player.start();
    }

    public void seekTo(int ms) {
        if (prepared) player.seekTo(ms);
    }

    public void stop() {
        if (prepared) player.stop();
        reset();
        if (stoppedListener != null) stoppedListener.onStopped();
    }

    public void reset() {
        prepared = false;
        handler.removeCallbacks(timeoutCheck);
        handler.removeCallbacks(pcmTick);
        player.reset();
    }

    public void destroy() {
        reset();
        player.release();
    }

    public boolean isPlaying() {
        return prepared && player.isPlaying();
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public void setPreparedListener(MediaPlayerPreparedListener l) {
        preparedListener = l;
    }

    public void setPcmDataListener(MediaPlayerPcmDataListener l) {
        pcmDataListener = l;
    }

    public void setFrameInfoListener(MediaPlayerFrameInfoListener l) {
        frameInfoListener = l;
    }

    public void setErrorListener(MediaPlayerErrorListener l) {
        errorListener = l;
    }

    public void setCompletedListener(MediaPlayerCompletedListener l) {
        completedListener = l;
    }

    public void setSeekCompleteListener(MediaPlayerSeekCompleteListener l) {
        seekCompleteListener = l;
    }

    public void setStoppedListener(MediaPlayerStoppedListener l) {
        stoppedListener = l;
    }

    /** Kept for the caller; the stand-in never loops a stream. */
    public void setCircleStartListener(MediaPlayerCircleStartListener l) {
    }

    /** Kept for the caller; the stand-in reads no SEI data. */
    public void setSEIDataListener(MediaPlayerSEIDataListener l) {
    }
}
