/*
 * Declares the scaling-mode enum, whose one constant carries its android.media.MediaPlayer value,
 * and the listener interfaces AliVcMediaPlayer calls.
 */
package com.alivc.player;

/**
 * Stand-in for the Aliyun player SDK's MediaPlayer type (the SDK is not served by any registry):
 * only the scaling mode and listener interfaces that PlayTVLayout uses. AliVcMediaPlayer does the
 * playing.
 */
public interface MediaPlayer {

    enum VideoScalingMode {
        VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING(
                android.media.MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);

        final int androidMode;

        VideoScalingMode(int androidMode) {
            this.androidMode = androidMode;
        }
    }

    interface MediaPlayerPreparedListener {
        void onPrepared();
    }

    /** Called while playing; the stand-in passes no samples, it only ticks once a second. */
    interface MediaPlayerPcmDataListener {
        void onPcmData(byte[] data, int size);
    }

    /** Called once the first frame is due, right after the stream starts. */
    interface MediaPlayerFrameInfoListener {
        void onFrameInfoListener();
    }

    interface MediaPlayerErrorListener {
        void onError(int errorCode, String msg);
    }

    interface MediaPlayerCompletedListener {
        void onCompleted();
    }

    interface MediaPlayerSeekCompleteListener {
        void onSeekCompleted();
    }

    interface MediaPlayerStoppedListener {
        void onStopped();
    }

    /** Called by the real SDK when a looping stream starts over; the stand-in never loops. */
    interface MediaPlayerCircleStartListener {
        void onCircleStart();
    }

    /** Called by the real SDK for SEI data inside the stream; the stand-in reads none. */
    interface MediaPlayerSEIDataListener {
        void onSeiUserUnregisteredData(String data);
    }
}
