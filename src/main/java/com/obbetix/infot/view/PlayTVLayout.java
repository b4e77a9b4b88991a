/*
 * Hosts an AliVcMediaPlayer on a SurfaceView with a time label, a seek bar, a seek overlay and a
 * live caption, and reports finish and error events to a PlayerListener. Construction inflates the
 * layout, creates the player and then registers its listeners, in that order because registration
 * needs the player. The progress text and bar are refreshed from PCM-data and completion
 * callbacks, using the duration stored on prepare. Fast forward and rewind pause, move ten seconds
 * within the video and resume once the seek completes, while a delayed message hides the seek
 * overlay. Detaching destroys the player and reattaching builds a fresh one.
 */
package com.obbetix.infot.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alivc.player.AliVcMediaPlayer;
import com.alivc.player.MediaPlayer;
import com.obbetix.common.util.ClickUtils;
import com.obbetix.common.util.DelayHandler;
import com.obbetix.common.util.FileUtils;
import com.obbetix.common.util.Logger;
import com.obbetix.infot.R;

import java.io.File;
import java.text.DecimalFormat;

public class PlayTVLayout extends RelativeLayout {
    private static final int MSG_HIDE_SEEK_LAYOUT = 1100;
    private static final int MSG_HIDE_PROGRESS = 1101;
    private static final int SECOND = 1000;
    private static final int DELAY = 5 * SECOND;
    private static final int SEEK_TIME = 10 * SECOND;//快进快退时长
    private boolean autoPlay = true;
    private AliVcMediaPlayer player;
    private boolean playerDestroyed; // by onDetachedFromWindow
    private PlayerListener playerListener;
    /**
     * Total length in milliseconds, set when the player reports it is prepared and 0 until then;
     * it is the upper bound for seeking and the divisor for progress.
     */
    private int duration;
    private TextView timeText;
    private LinearLayout fullVideoAdLayout;
    private ImageView fullVideoAdImage;
    private TextView fullVideoAdText;
    private LinearLayout seekLayout;
    private AppCompatSeekBar seekBar;
    private TextView typeText;
    private ToggleScreenListener toggleScreenListener;
    private ImageView playListPic;
    private SurfaceView surfaceView;
    /**
     * Handles delayed UI messages: MSG_HIDE_SEEK_LAYOUT hides the seek overlay, and
     * MSG_HIDE_PROGRESS hides the loading picture and then reports onPlayFinished.
     */
    private DelayHandler messageScheduler = new DelayHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_HIDE_SEEK_LAYOUT:
                    hideSeekLayout();
                    break;
                case MSG_HIDE_PROGRESS://隐藏视频加载等待图
                    playListPic.setVisibility(GONE);

                    if (playerListener != null) playerListener.onPlayFinished();
                    break;
            }
            return false;
        }
    });

    public PlayTVLayout(Context context) {
        this(context, null);
    }

    public PlayTVLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayTVLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();

        // Made focusable and given focus at construction so the layout can hold key focus as soon
        // as it exists.
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    public void setToggleScreenListener(ToggleScreenListener toggleScreenListener) {
        this.toggleScreenListener = toggleScreenListener;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The destroyed player is replaced when the layout is attached again.
        player.stop();
        player.destroy();
        playerDestroyed = true;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a layout that was detached earlier rebuilds; the first attach keeps the player made
        // during construction.
        if (playerDestroyed) {
            playerDestroyed = false;
            // Clearing the reference makes initPlayer create a new instance instead of keeping the
            // destroyed one, and setupPlayer then registers listeners on it.
            player = null;
            initPlayer();
            setupPlayer();
        }
    }

    /**
     * 初始化布局
     */
    private void initViews() {
        // findViews and the player setup both need these children, so inflation comes first.
        LayoutInflater.from(getContext()).inflate(R.layout.include_tv_play, this);

        findViews();

        setupPlayer();
    }

    /**
     * 绑定控件
     */
    private void findViews() {
        typeText = findViewById(R.id.tv_play_type);
        surfaceView = findViewById(R.id.sv_root);
        fullVideoAdLayout = findViewById(R.id.ll_full_video_ad);
        fullVideoAdImage = findViewById(R.id.img_full_video_ad);
        fullVideoAdText = findViewById(R.id.tv_full_video_ad);
        timeText = findViewById(R.id.tv_video_time);
        seekBar = findViewById(R.id.video_seek_bar);
        seekLayout = findViewById(R.id.ll_seek_bar);
        playListPic = findViewById(R.id.img_play_list_pic);
        initPlayer();
    }

    private void initPlayer() {
        // The callback hands the surface to whatever player the field holds at that moment, so a
        // rebuilt player is served too; it also keeps the screen on while the surface exists.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                holder.setKeepScreenOn(true);
                if (player != null) {
                    player.setVideoSurface(surfaceView.getHolder().getSurface());
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Logger.d("onSurfaceChanged is valid ? " + holder.getSurface().isValid());
                if (player != null) {
                    player.setSurfaceChanged();
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Logger.d("onSurfaceDestroy.");
            }
        });

        // A player is built only when none exists, bound to this SurfaceView and scaled to fill
        // while cropping; the timeout is applied on every call.
        if (player == null) {
            player = new AliVcMediaPlayer(getContext(), surfaceView);
            player.setVideoScalingMode(MediaPlayer.VideoScalingMode.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
        }
        player.setTimeout(10 * SECOND); //10秒超时
    }

    /**
     * 播放器监听设置
     */
    private void setupPlayer() {
        registerPlayerListeners();
    }

    /**
     * 注册视频播放状态的监听器
     */
    private void registerPlayerListeners() {
        //视频准备监听
        player.setPreparedListener(new MediaPlayer.MediaPlayerPreparedListener() {
            @Override
            public void onPrepared() {
                // Stored once so that progress updates and seeking can read it later.
                duration = player.getDuration();
            }
        });
        //播放进度监听
        player.setPcmDataListener(new MediaPlayer.MediaPlayerPcmDataListener() {
            @Override
            public void onPcmData(byte[] bytes, int i) {
                // Progress is refreshed each time the player delivers audio data, which ties
                // display updates to playback.
                updateProgress();
            }
        });

        player.setFrameInfoListener(new MediaPlayer.MediaPlayerFrameInfoListener() {
            @Override
            public void onFrameInfoListener() {
                Logger.d("onFrameInfoListener#");
            }
        });

        //播放错误监听
        player.setErrorListener(new MediaPlayer.MediaPlayerErrorListener() {
            @Override
            public void onError(int errorCode, String msg) {
                Logger.e("onError# %d %s", errorCode, msg);
                // The player's message is shown to the user before the listener hears of the
                // error.
                ClickUtils.showToast(getContext(), msg);

                if (playerListener != null) playerListener.onPlayError();
            }
        });

        //播放完成监听
        player.setCompletedListener(new MediaPlayer.MediaPlayerCompletedListener() {
            @Override
            public void onCompleted() {
                // A last refresh so the display shows the end position before the finish is
                // reported.
                updateProgress();
                Logger.d("onCompleted#");
                if (playerListener != null) playerListener.onPlayFinished();
            }
        });

        //跳转完成监听
        player.setSeekCompleteListener(new MediaPlayer.MediaPlayerSeekCompleteListener() {
            @Override
            public void onSeekCompleted() {
                // Playback resumes here because seekBy pauses before seeking.
                player.resume();
            }
        });

        player.setStoppedListener(new MediaPlayer.MediaPlayerStoppedListener() {
            @Override
            public void onStopped() {
                Logger.d("onStopped# ");
            }
        });

        player.setCircleStartListener(new MediaPlayer.MediaPlayerCircleStartListener() {
            @Override
            public void onCircleStart() {
                Logger.d("onCircleStart# ");
            }
        });

        player.setSEIDataListener(new MediaPlayer.MediaPlayerSEIDataListener() {
            @Override
            public void onSeiUserUnregisteredData(String s) {
                Logger.d("onSeiUserUnregisteredData#");
            }
        });
    }

    /**
     * 更新进度条与进度提示
     */
    private void updateProgress() {
        // Example with a duration of 120,000 ms and a position of 30,000 ms: the label reads
        // 00:00:30/00:02:00 and the bar gets 0.25 × 10000 = 2500.
        int currentTime = player.getCurrentPosition();

        String current = formatTime(currentTime);
        String total = formatTime(duration);
        timeText.setText(String.format("%s/%s", current, total));

        seekBar.setProgress((int) (currentTime * 1.0 / duration * 10000));
    }

    /**
     * 格式化时分秒
     *
     * @param time 时长
     * @return "HH:mm:ss"
     */
    private String formatTime(int time) {
        // Example: 3,725,000 ms gives 3725 s, 62 min and 1 h, formatted as 01:02:05; hours take at
        // least two digits and can grow past them, as in 100:00:00.
        int second = time / SECOND;
        int minute = second / 60;
        int hour = minute / 60;

        return new DecimalFormat("#00:").format(hour) +
                new DecimalFormat("00:").format(minute % 60) +
                new DecimalFormat("00").format(second % 60);
    }

    /**
     * 播放视频
     *
     * @param url  视频地址
     * @param live 是否为直播
     */
    public void play(String url, boolean live) {
        Logger.d("play# %s %s", url, live);
        // The surface may have been hidden by stopPlayback, so it is shown again before playing.
        if (surfaceView.getVisibility() != VISIBLE) {
            surfaceView.setVisibility(VISIBLE);
        }
        //视频缓存目录
        File directory = FileUtils.getCacheDir(getContext(), "videos");
        // The playing cache is on only for on-demand video, not live streams, and its files go in
        // the directory FileUtils returns for "videos".
        player.setPlayingCache(!live, directory.getAbsolutePath(), 86400, 3072L);
        // Stopping first ends the current stream so the same player can prepare and play the new
        // url.
        player.stop();
        player.prepareAndPlay(url);
        // Live streams show the live caption; other videos hide it.
        if (live) {
            typeText.setVisibility(VISIBLE);
            String type = getContext().getString(R.string.caption_title_live);
            typeText.setText(type);
        } else {
            typeText.setVisibility(GONE);
        }
    }

    public void stopPlayback() {
        // Acts only while playing; a paused or idle player is left alone and the surface stays
        // visible.
        if (player != null && player.isPlaying()) {
            player.reset();
            surfaceView.setVisibility(GONE);
        }
    }

    /**
     * 设置视频播放器各监听事件
     *
     * @param playerListener PlayerListener
     */
    public void setPlayerListener(PlayerListener playerListener) {
        this.playerListener = playerListener;
    }

    /**
     * 快进
     */
    public void fastForward() {
        seekBy(false);
    }

    /**
     * 快退
     */
    public void rewind() {
        seekBy(true);
    }

    /**
     * @param backward true为快退, false为快进
     */
    private void seekBy(boolean backward) {
        // Removing the pending hide before posting a new one keeps the overlay up until five
        // seconds after the last seek.
        messageScheduler.removeMessages(MSG_HIDE_SEEK_LAYOUT);
        messageScheduler.sendEmptyMessageDelayed(MSG_HIDE_SEEK_LAYOUT, DELAY);
        // Paused here and resumed by the seek-complete listener.
        player.pause();
        seekLayout.setVisibility(View.VISIBLE);

        int currentTime = player.getCurrentPosition();
        currentTime = backward ? currentTime - SEEK_TIME : currentTime + SEEK_TIME;
        // kept within the video: from 4,000 ms backward gives 0
        currentTime = Math.max(0, Math.min(duration, currentTime));
        // The bar and label are updated at once from the target time, without waiting for the
        // player to report progress.
        double p = currentTime * 1.0 / duration;
        seekBar.setProgress((int) (p * 10000));
        timeText.setText(String.format("%s/%s", formatTime(currentTime), formatTime(duration)));
        player.seekTo(currentTime);
    }

    public void hideSeekLayout() {
        seekLayout.setVisibility(View.GONE);
    }

    public interface ToggleScreenListener {
    }

    public interface PlayerListener {
        /**
         * 播放结束
         */
        void onPlayFinished();

        void onPlayError();
    }
}
