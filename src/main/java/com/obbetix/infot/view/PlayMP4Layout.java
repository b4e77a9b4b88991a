/*
 * Wraps VideoView with two ways to start a video and a callback interface for completion and
 * errors. playUri plays a given address directly and remembers it, while playFromCache routes the
 * address through a proxy URL from the app's helper and leaves the remembered path unchanged. The
 * listeners are installed once in the constructor and read playListener at event time, so it can
 * be set at any point.
 */
package com.obbetix.infot.view;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.VideoView;

import com.obbetix.infot.MyApp;

public class PlayMP4Layout extends VideoView {
    private PlayListener playListener;
    private String localVideoPath = "";

    public PlayMP4Layout(Context context) {
        this(context, null);
    }

    public PlayMP4Layout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    /**
     * @param uri video地址
     */
    public void playUri(String uri) {
        // Null or empty addresses are ignored, so the current video and the stored path stay as
        // they were.
        if (TextUtils.isEmpty(uri)) return;
        localVideoPath = uri;
        setVideoURI(Uri.parse(uri));
        start();
    }

    /**
     * 获取本地视频路径
     *
     * @return 最近一次通过playUri播放的地址, 未播放时为空
     */
    public String getLocalVideoPath() {
        return localVideoPath;
    }

    /**
     * 播放视频
     *
     * @param url 视频地址
     */
    public void playFromCache(String url) {
        if (TextUtils.isEmpty(url)) return;
        // Only the proxy address is handed to the player; localVideoPath is not touched on this
        // path.
        String proxyUrl = MyApp.getInstance().getHelper().getProxyUrl(url);
        setVideoPath(proxyUrl);
        start();
    }

    /**
     * 设置视频播放器各监听事件
     */
    private void initListeners() {
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (playListener != null) playListener.onPlayCompleted();
            }
        });

        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Without a listener, errors produce no message.
                if (playListener != null) {
                    String message;
                    // Only the extra code is mapped. Any other value gets the generic message.
                    switch (extra) {
                        case MediaPlayer.MEDIA_ERROR_IO:
                            message = "文件不存在或错误";
                            break;
                        case MediaPlayer.MEDIA_ERROR_MALFORMED:
                            message = "不符合有关标准或文件的编码规范";
                            break;
                        case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                            message = "不支持此功能";
                            break;
                        case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                            message = "播放超时";
                            break;
                        default:
                            message = "未知系统错误";
                    }
                    playListener.onPlayError(message);
                }
                // Returning false marks the error as not handled, so VideoView goes on with its
                // own default error handling after the listener has run.
                return false;
            }
        });
    }

    /**
     * 设置播放监听事件
     *
     * @param playListener PlayListener
     */
    public void setPlayListener(PlayListener playListener) {
        this.playListener = playListener;
    }

    public interface PlayListener {
        /**
         * 播放失败
         */
        void onPlayError(String msg);

        /**
         * 播放完成
         */
        void onPlayCompleted();
    }
}
