/*
 * Runs a TV-style player screen that switches between a room's live stream, its recorded
 * playbacks, a shop's ad playlist and videos from local storage, driven by the side menu,
 * remote-control keys and pushed MQTT notifications. On each resume, device info leads to the
 * shop, then to the room: if the room has live lines the stream plays, otherwise savedKeyIndex
 * decides between fetching playbacks and fetching the ad playlist. Player finishes and errors,
 * menu changes and notifications are routed to playNext, which picks what to play from the menu's
 * current id, so the menu index and the index fields must be set before calling it. While a pushed
 * banner shows, playingAd blocks playNext and most menu changes. A delayed-message handler hides
 * the menu after 5 s without input, re-sends device info every 30 minutes and re-polls device info
 * 10 s after each fetch.
 */
package com.obbetix.infot.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.obbetix.common.MzApi;
import com.obbetix.common.DeviceId;
import com.obbetix.common.UserSession;
import com.obbetix.common.util.DeviceUtils;
import com.obbetix.common.util.Logger;
import com.obbetix.common.util.NetworkUtils;
import com.obbetix.common.util.StoragePathHelper;
import com.obbetix.common.util.DisplayUtil;
import com.obbetix.common.util.ClickUtils;
import com.obbetix.common.util.DelayHandler;
import com.obbetix.common.adapter.BaseRecyclerAdapter;
import com.obbetix.common.api.MyCallback;
import com.obbetix.common.bean.MAdMedia;
import com.obbetix.common.bean.MBanner;
import com.obbetix.common.bean.MDevice;
import com.obbetix.common.bean.MLineInfo;
import com.obbetix.common.bean.MNotify;
import com.obbetix.common.bean.MPlayList;
import com.obbetix.common.bean.MRoomInfo;
import com.obbetix.common.bean.MShop;
import com.obbetix.common.bean.MZDataWrapper;
import com.obbetix.common.bean.MZPlayBack;
import com.obbetix.common.bean.MenuModel;
import com.obbetix.infot.R;
import com.obbetix.infot.common.BaseActivity;
import com.obbetix.infot.mqtt.MqttManager;
import com.obbetix.infot.util.ImageLoader;
import com.obbetix.infot.view.ADMediaLayout;
import com.obbetix.infot.view.MyMenuLayout;
import com.obbetix.infot.view.MyRecyclerView;
import com.obbetix.infot.view.PlayBannerLayout;
import com.obbetix.infot.view.PlayMP4Layout;
import com.obbetix.infot.view.PlayTVLayout;
import com.obbetix.infot.view.dialog.GenericDialog;
import com.obbetix.infot.view.dialog.LoadingDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayerActivity extends BaseActivity {
    /**
     * Ad playlist items, walked by adIndex; cleared when live lines replace them, so a later
     * playlist delivery counts as changed and restarts the ads.
     */
    private List<MAdMedia> adMedias;
    /**
     * Live lines of the bound room; only the first entry is ever played.
     */
    private List<MLineInfo> lineInfos;

    private PlayTVLayout playTvLayout;
    private PlayMP4Layout playMp4Layout;

    private MyRecyclerView recyclerView;
    private LinearLayoutManager layoutManager;

    private PlayBannerLayout bannerLayout;

    /**
     * Recorded videos of the room; the playback adapter is built over this same list instance.
     */
    private List<MZPlayBack> playBacks;

    private TextView guideUserText;
    /**
     * Taken from shop.getRoom(); refreshLiveLines passes it to Integer.parseInt, so it must be a
     * decimal integer string.
     */
    private String roomId;
    private MShop shop;

    private Activity activity;

    private List<String> localVideoPaths;

    /**
     * Menu index held before the latest menu change; onActivityResult restores it when the file
     * picker returns without a video.
     */
    private int lastMenuIndex;

    private LoadingDialog loadingDialog;

    private BaseRecyclerAdapter<MZPlayBack> playBackAdapter;

    private ADMediaLayout adMediaLayout;

    /**
     * These indexes follow the item order built in initMenu: 0 order, 1 live, 2 playback, 3 ad, 4
     * scan, 5 logout, 6 version.
     */
    final int MENU_LIVE_INDEX = 1;
    final int MENU_PLAYBACK_INDEX = 2;
    final int MENU_AD_INDEX = 3;

    /**
     * playAd advances adIndex before reading it, while playPlayback and playLocalVideo read first
     * and then advance, so the last two indexes point at the next item to play.
     */
    private int adIndex = 0;
    private int playbackIndex = 0;
    private int localVideoIndex = 0;

    /**
     * True once the room has at least one live line; while set, the ad, playback and scan menu
     * choices are refused and the menu snaps back.
     */
    private boolean linesLoaded = false;

    /**
     * Menu index to fall back to when live is unavailable; set on entering live by handleRoomInfo,
     * and by advanceAd and playPlayback.
     */
    private int savedKeyIndex = MENU_AD_INDEX;

    private boolean autoPlayAd = true;
    private boolean playingAd = false;
    /**
     * Each flag lets only the first of a cached or fresh callback act: the first delivery clears
     * it, so the second is ignored until the next fetch sets it again.
     */
    private boolean deviceValid = true;
    private boolean roomValid = true;

    /**
     * Built on first use; later calls only toggle its visibility.
     */
    private GenericDialog permissionDialog = null;

    public static void start(Context context) {
        Intent starter = new Intent(context, PlayerActivity.class);
        context.startActivity(starter);
    }

    /**
     * NEW_TASK is added because the context passed in need not be an activity.
     */
    public static void openAppSettings(Context context) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * bindViews must run before initListeners, which sets listeners on the bound views and on the
     * adapter it creates; updateDeviceInfo starts the 30-minute device report loop.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        activity = this;
        adMedias = new ArrayList<>();
        lineInfos = new ArrayList<>();
        playBacks = new ArrayList<>();
        localVideoPaths = new ArrayList<>();
        initMenu();
        bindViews();
        initListeners();
        updateDeviceInfo();
    }

    /**
     * Runs on every resume, so coming back from the settings screen after granting storage access
     * starts the MQTT connection and the device fetch.
     */
    @Override
    protected void onResume() {
        super.onResume();
        checkNetworkAndPermission();
    }

    private GenericDialog exitDialog = null;

    /**
     * Binds the players and overlays and builds the horizontal playback list used by the up and
     * down keys.
     */
    private void bindViews() {
        loadingDialog = new LoadingDialog.Builder(getContext())
                .setCancelable(false)
                .create();
        adMediaLayout = findViewById( R.id.ad_media_layout);

        playTvLayout = findViewById( R.id.play_live_layout_view);
        playMp4Layout = findViewById( R.id.play_storage_video);

        bannerLayout = findViewById( R.id.layout_banner);

        guideUserText = findViewById(R.id.tv_guide_user);
        recyclerView = findViewById( R.id.rv_content);
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The item one before playbackIndex takes focus, because playPlayback has already advanced
        // the index past the video now playing: with 5 items and item 4 playing, playbackIndex is
        // 0 and (0 - 1 + 5) % 5 = 4.
        playBackAdapter = new BaseRecyclerAdapter<MZPlayBack>(getContext(), playBacks, R.layout.item_select_part) {
            @SuppressLint("SetTextI18n")
            @Override
            public void bindItem(ItemViewHolder holder, MZPlayBack item, int position) {
                Logger.d("convert# %s %d", item, playbackIndex);
                if (((playbackIndex - 1 + playBacks.size()) % playBacks.size()) == position) {
                    holder.getItemView().requestFocus();
                }
                ((TextView) holder.findView(R.id.tv_name)).setText(item.getName() + " " + position);
                ImageView imageView = holder.findView(R.id.iv_cover);
                ImageLoader.load(item.getImage(), imageView);
            }
        };

        recyclerView.setAdapter(playBackAdapter);
    }

    /**
     * The order of these entries fixes the MENU_*_INDEX values; the menu starts on the ad entry.
     */
    private void initMenu() {
        List<MenuModel> menuModels = new ArrayList<>();
        menuModels.add(new MenuModel(R.drawable.menu, R.string.menu_order, R.drawable.jiao1));
        menuModels.add(new MenuModel(R.drawable.zhibo, R.string.menu_live));
        menuModels.add(new MenuModel(R.drawable.huifang, R.string.menu_playback));
        menuModels.add(new MenuModel(R.drawable.guanggao, R.string.menu_ad));
        menuModels.add(new MenuModel(R.drawable.screen, R.string.menu_scan_video));
        menuModels.add(new MenuModel(R.drawable.tuichu, R.string.menu_logout));
        menuModels.add(new MenuModel(R.drawable.banben, R.string.menu_version, getString(R.string.build_revision)));
        menuLayout.setMenuList(menuModels, MENU_AD_INDEX);
    }

    /**
     * Every player's finish and error callback calls playNext, so playback keeps cycling without
     * user input.
     */
    private void initListeners() {

        playTvLayout.setPlayerListener(new PlayTVLayout.PlayerListener() {
            @Override
            public void onPlayFinished() {
                playNext();
            }

            @Override
            public void onPlayError() {
                playNext();
            }
        });

        // playPlayback reads playbackIndex before advancing it, so setting it to the tapped
        // position makes playNext play exactly that item.
        playBackAdapter.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                Logger.d("setOnItemClickListener# %d", position);
                playbackIndex = position;
                playNext();
            }
        });

        playMp4Layout.setPlayListener(new PlayMP4Layout.PlayListener() {
            @Override
            public void onPlayCompleted() {
                playNext();
            }

            @Override
            public void onPlayError(String error) {
                // If the file is gone, for example because the storage was removed, the menu moves
                // to ads so playNext plays the ad list rather than the next missing file.
                String videoPath = playMp4Layout.getLocalVideoPath();
                if (!new File(videoPath).exists()) {
                    menuLayout.setCurrentKeyIndex(MENU_AD_INDEX);
                }
                playNext();
            }
        });

        adMediaLayout.setMediaListener(new ADMediaLayout.AdMediaListener() {
            @Override
            public void onMediaFinished() {
                playNext();
            }

            @Override
            public void onMediaError(String msg) {
                playNext();
            }
        });

        // The 5 s hide timer is cancelled at the start and re-armed at the end, so each menu
        // change keeps the menu visible for another 5 s.
        menuLayout.setOnMenuChangedListener(new MyMenuLayout.MenuChangedListener() {
            @Override
            public void onMenuChanged(int lastIdx, int curIdx) {
                messageHandler.removeMessages(1102);
                lastMenuIndex = lastIdx;
                switch (menuLayout.getCurrentId()) {
                    case R.string.menu_ad:
                        // While a banner shows or live lines are loaded, ads can't be chosen: the
                        // menu snaps back to the previous entry and the hide timer is not
                        // re-armed.
                        if (playingAd || linesLoaded) {
                            menuLayout.setCurrentKeyIndex(lastIdx);
                            return;
                        } else if (autoPlayAd && lineInfos.size() > 0 && lastIdx == MENU_LIVE_INDEX) {
                            menuLayout.setCurrentKeyIndex(MENU_LIVE_INDEX);
                        } else {
                            playNext();
                        }
                        break;
                    case R.string.menu_live:
                        if (playingAd) {
                            menuLayout.setCurrentKeyIndex(lastIdx);
                            return;
                        }
                        // Clearing lineInfos first makes handleRoomInfo see a changed list, so
                        // playLive runs even when the room's lines are the same as before.
                        if (TextUtils.isEmpty(roomId)) {
                            showMessage("请联系管理员绑定直播间！");
                            menuLayout.setCurrentKeyIndex(lastIdx);
                        } else if (lastIdx != MENU_LIVE_INDEX) {
                            lineInfos.clear();
                            refreshLiveLines(shop);
                        }
                        break;
                    case R.string.menu_playback:
                        if (playingAd || linesLoaded) {
                            menuLayout.setCurrentKeyIndex(lastIdx);
                            return;
                        } else {
                            if (autoPlayAd && lineInfos.size() > 0 && lastIdx == MENU_LIVE_INDEX) {
                                menuLayout.setCurrentKeyIndex(lastIdx);
                            } else {
                                // A list already held is played at once; otherwise fetchPlayBacks
                                // loads it and handlePlayBacks starts it.
                                if (playBacks.size() > 0) {
                                    playNext();
                                } else {
                                    fetchPlayBacks();
                                }
                            }
                        }
                        break;
                    case R.string.menu_scan_video:
                        if (playingAd || linesLoaded) {
                            menuLayout.setCurrentKeyIndex(lastIdx);
                            return;
                        } else {
                            // Without a mounted storage path the menu reverts; otherwise the file
                            // browser opens and its result arrives in onActivityResult.
                            String diskPath = StoragePathHelper.getInstance(getContext()).getMountPath();
                            if (TextUtils.isEmpty(diskPath)) {
                                showMessage("未发现本地存储设备");
                                menuLayout.setCurrentKeyIndex(lastIdx);
                            } else {
                                SDCardFileListActivity.start(activity, diskPath);
                            }
                        }
                        break;
                    case R.string.menu_logout:
                        menuLayout.setCurrentKeyIndex(lastIdx);
                        confirmLogout();
                        break;
                    case R.string.menu_version:
                        menuLayout.setCurrentKeyIndex(lastIdx);
                        // The dialog shows only the last dash-separated part of the device UUID;
                        // for a UUID ending "-c", it shows "c".
                        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        if (checkPermissions(getContext(), permissions)) {
                            String deviceId = DeviceId.getInstance(getContext()).getUuid();
                            String[] parts = deviceId.split("-");
                            String info = "版本号：" + getString(R.string.build_revision) + "\n设备号：" + parts[parts.length - 1] + "\n分辨率：" + DisplayUtil.getScreenSize(getContext());
                            showDialog("版本信息", info, "确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            showPermissionDialog();
                        }
                        break;
                    default:
                        menuLayout.setCurrentKeyIndex(lastIdx);
                        break;
                }
                // Leaving playback drops the list, so entering playback again fetches it afresh.
                if (menuLayout.getCurrentKeyIndex() != MENU_PLAYBACK_INDEX) {
                    playBacks.clear();
                }
                messageHandler.sendEmptyMessageDelayed(1102, 5000);
            }
        });

        // Pushed notifications can step the current list, show text over the player, or take over
        // the screen with a picture, a video or an ad media item.
        MqttManager.getInstance().setMessageListener(new MqttManager.MessageListener() {
            @Override
            public void onMessage(MNotify notify) {
                MBanner bean = null;
                try {
                    // A parse failure leaves bean null. Then text, PIC and VIDEO show nothing, and
                    // what plays goes on.
                    bean = JSON.parseObject(notify.getData(), MBanner.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e("MNotify parse error1 # " + e.getMessage());
                }
                switch (notify.getType()) {
                    case "left":
                        // "left" and "right" act only while more than one ad item is loaded,
                        // whichever menu is current.
                        if (adMedias.size() > 1) {
                            // playNext() moves one item forward, so step back two to reach the previous item
                            switch (menuLayout.getCurrentId()) {
                                case R.string.menu_ad:
                                    // Four items with item 2 showing: (2 + 4 - 2) % 4 = 0, and
                                    // playAd then advances to 1, the previous item.
                                    adIndex = (adIndex + adMedias.size() - 2) % adMedias.size();
                                    break;
                                case R.string.menu_playback:
                                    // The list is still being fetched: nothing to step back in.
                                    if (playBacks.isEmpty()) break;
                                    // playbackIndex already points past the playing item: five
                                    // items with 2 playing give an index of 3, (3 + 5 - 2) % 5 =
                                    // 1, and playPlayback plays item 1.
                                    playbackIndex = (playbackIndex + playBacks.size() - 2) % playBacks.size();
                                    break;
                            }
                            playNext();
                        }
                        break;
                    case "right":
                        if (adMedias.size() > 1) {
                            playNext();
                        }
                        break;
                    case "text":
                        if (bean != null) {
                            bannerLayout.showText(activity, bean);
                        }
                        break;
                    case "PIC":
                        if (bean != null) {
                            // playingAd blocks playNext and most menu changes until the banner
                            // listener clears it.
                            playingAd = true;
                            hideAllLayouts();
                            bannerLayout.showPicture(bean);
                        }
                        break;
                    case "VIDEO":
                        if (bean != null) {
                            playingAd = true;
                            hideAllLayouts();
                            bannerLayout.showVideo(bean);
                        }
                        break;
                    // The ad media flag is set and the players are stopped before parsing, so a
                    // parse failure must clear the flag itself before calling playNext.
                    case "ADMEDIA":
                        playingAd = true;
                        hideAllLayouts();
                        adMediaLayout.stop();
                        try {
                            MAdMedia adMedia = JSON.parseObject(notify.getData(), MAdMedia.class);
                            bannerLayout.showAdMedia(adMedia);
                        } catch (Exception e) {
                            Logger.e("MNotify parse error2 # " + e.getMessage());
                            e.printStackTrace();
                            // nothing to show: what was stopped resumes, as when a banner ends
                            playingAd = false;
                            playNext();
                        }
                        break;
                }
            }
        });
        // The flag is cleared before playNext, because playNext returns at once while it is set.
        bannerLayout.setPlayListener(new PlayBannerLayout.PlayBannerListener() {
            @Override
            public void onBannerFinished() {
                playingAd  = false;
                playNext();
            }

            @Override
            public void onBannerError(String msg) {
                playingAd  = false;
                playNext();
            }
        });
    }

    /**
     * A missing network only produces a message; the permission check and device fetch still run.
     */
    private void checkNetworkAndPermission() {
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            showMessage(getString(R.string.no_network));
        }
        checkStoragePermission();
    }

    /**
     * MQTT connects only when not already connected, while the device fetch runs on every call.
     */
    private void checkStoragePermission() {
        if (checkPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            MqttManager notifyClient = MqttManager.getInstance();
            if (!notifyClient.isConnected()) {
                notifyClient.connectAsync(getApplicationContext());
            }
            fetchDeviceInfo();
        } else {
            showPermissionDialog();
        }
    }
    /**
     * Calling again while the dialog shows cancels it; calling while it is hidden shows it again.
     */
    private void showPermissionDialog() {
        if (permissionDialog == null) {
            permissionDialog = showDialog("文件读写权限申请", getString(R.string.no_sd_card_permission), "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openAppSettings(getContext());
                    dialog.dismiss();
                }
            }, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        } else {
            if (permissionDialog.isShowing()) {
                permissionDialog.cancel();
            } else {
                permissionDialog.show();
            }
        }
    }

    /**
     * Each call queues message 1104 for 10 s later, which calls this method again, so device info
     * is polled repeatedly while the activity lives.
     */
    private void fetchDeviceInfo() {
        deviceValid = true;
        String deviceId = DeviceId.getInstance(this).getUuid();
        messageHandler.sendEmptyMessageDelayed(1104, 10000);
        MzApi.getDeviceInfo(deviceId, new MyCallback<MDevice>() {
            @Override
            public boolean isCache() {
                return true;
            }

            @Override
            public void onCache(MDevice bean) {
                applyCachedDevice(bean);
            }

            // Cached device data refreshes the lines only when it carries a shop, while fresh data
            // refreshes even with a null shop, which keeps the previous roomId.
            public void applyCachedDevice(MDevice device) {
                if (device == null || !deviceValid)
                    return;
                if (device.getShop() != null) {
                    refreshLiveLines(device.getShop());
                }
            }
            @Override
            public void onSuccess(MDevice bean) {
                applyDevice(bean);
            }

            public void applyDevice(MDevice device) {
                if (device == null || !deviceValid)
                    return;
                refreshLiveLines(device.getShop());
            }

            @Override
            public void onFailure(int code, String msg) {
                deviceValid = false;
                Logger.d("getDeviceInfo#onFailure" + msg);
                // Code 60014 sends the user back to the splash screen and closes this one.
                if (code == 60014) {
                    startActivity(new Intent(getContext(), SplashActivity.class));
                    finish();
                }
            }
        });
    }

    /**
     * Clearing deviceValid here makes the later of the cached and fresh device callbacks do
     * nothing. A null shop leaves the previous roomId in place; an empty roomId goes straight to
     * the fallback.
     */
    private void refreshLiveLines(MShop shop) {
        deviceValid = false;
        Logger.d("refreshLiveLineInfo %s ", System.currentTimeMillis());
        this.shop = shop;
        if (this.shop != null) {
            roomId = this.shop.getRoom();
        }
        if (TextUtils.isEmpty(roomId)) {
            fallbackToSavedMenu();
        } else {
            roomValid = true;
            hideGuideText();
            MzApi.getRoomInfo(Integer.parseInt(roomId), new MyCallback<MRoomInfo>() {
                @Override
                public boolean isCache() {
                    return true;
                }

                @Override
                public void onCache(MRoomInfo bean) {
                    Logger.d("onCache");
                    applyCachedRoom(bean);
                }


                // Cached and fresh room info both go through handleRoomInfo, which clears
                // roomValid, so only the first delivery per fetch is used.
                public void applyCachedRoom(MRoomInfo info) {
                    if (roomValid) {
                        handleRoomInfo(info);
                    }
                }

                @Override
                public void onSuccess(MRoomInfo bean) {
                    Logger.d("onSuccess");
                    applyRoom(bean);
                }

                public void applyRoom(MRoomInfo info) {
                    if (roomValid) {
                        handleRoomInfo(info);
                    }
                }

                @Override
                public void onFailure(int code, String msg) {
                    Logger.d("onFailure");
                    // On failure the saved content is fetched again and the menu is put back on
                    // its index.
                    roomValid = false;
                    fallbackToSavedMenu();
                    menuLayout.setCurrentKeyIndex(savedKeyIndex);
                    Logger.d("refreshLiveLineInfo#onFailure " + msg);
                }
            });
        }
    }

    /**
     * No lines means fallback; otherwise savedKeyIndex is captured only on the first change into
     * live, so the fallback later returns to the menu used before live.
     */
    private void handleRoomInfo(MRoomInfo info) {
        roomValid = false;
        if (info.getLinesInfoList().size() == 0) {
            fallbackToSavedMenu();
        } else {
            if (!linesLoaded) {
                savedKeyIndex = menuLayout.getCurrentKeyIndex();
            }
            linesLoaded = true;
            // Restarting the stream only when the line list changed keeps the 10 s poll from
            // interrupting playback.
            if (!ClickUtils.isSameList(lineInfos, info.getLinesInfoList())) {
                adMedias.clear();
                lineInfos.clear();
                lineInfos.addAll(info.getLinesInfoList());
                playLive();
            }
        }
    }

    /**
     * Only saved indexes 2 and 3 fetch anything; any other index just clears linesLoaded.
     */
    private void fallbackToSavedMenu() {
        linesLoaded = false;
        switch (savedKeyIndex) {
            case MENU_PLAYBACK_INDEX:
                fetchPlayBacks();
                break;
            case MENU_AD_INDEX:
                fetchAdPlayList();
                break;
        }
    }

    /**
     * Needs the shop, its id and its current playlist id; if any is missing, the setup hint is
     * shown instead.
     */
    private void fetchAdPlayList() {
        Logger.d("getADPlayList");
        if (shop != null) {
            roomId = shop.getRoom();
        }
        if (shop == null || TextUtils.isEmpty(shop.getId()) || TextUtils.isEmpty(shop.getCurAdPlaylist())) {
            showConfigHint();
        } else {
            MzApi.getAdPlaylist(shop.getId(), shop.getCurAdPlaylist(), new MyCallback<MPlayList>() {

                @Override
                public boolean isCache() {
                    return true;
                }

                @Override
                public void onCache(MPlayList bean) {
                    applyCachedPlayList(bean);
                }

                public void applyCachedPlayList(MPlayList playList) {
                    handlePlayList(playList);
                }

                @Override
                public void onSuccess(MPlayList bean) {
                    applyPlayList(bean);
                }

                public void applyPlayList(MPlayList playList) {
                    handlePlayList(playList);
                }

                @Override
                public void onFailure(int code, String msg) {
                    Logger.d("fetchPlayListByID#onFailure " + msg);
                    // Code 60013 shows the server message, logs out and opens the login screen.
                    if (code == 60013) {
                        showMessage(msg);
                        UserSession.getInstance(getContext()).logout();
                        LoginActivity.start(getContext());
                        finish();
                    }
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                }
            });
        }
    }


    /**
     * Cached and fresh playlists both land here; the isSameList check keeps the second delivery
     * from restarting playback when nothing changed.
     */
    private void handlePlayList(MPlayList playList) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        if (playList == null || playList.getAdMedias() == null || playList.getAdMedias().size() == 0) {
            showConfigHint();
        } else {
            List<MAdMedia> adMedias = playList.getAdMedias();
            if (!ClickUtils.isSameList(this.adMedias, adMedias)) {
                // Resetting to 0 makes the first item played index 1 when the list has more than
                // one item, since playAd advances before reading.
                adIndex = 0;
                this.adMedias.clear();
                this.adMedias.addAll(adMedias);
                playNext();
            }
        }
    }


    /**
     * Loads the room's recorded videos with the "stream_pc" argument; an empty roomId only shows a
     * message.
     */
    private void fetchPlayBacks() {
        if (TextUtils.isEmpty(roomId)) {
            showMessage("请联系管理员绑定直播间！");
        } else {
            MzApi.getRoomVideos(getContext(), roomId, "stream_pc", new MyCallback<MZDataWrapper<MZPlayBack>>() {

                @Override
                public boolean isCache() {
                    return true;
                }

                @Override
                public void onCache(MZDataWrapper<MZPlayBack> bean) {
                    applyCachedPlayBacks(bean);
                }

                public void applyCachedPlayBacks(MZDataWrapper<MZPlayBack> bean) {
                    handlePlayBacks(bean);
                }

                @Override
                public void onSuccess(MZDataWrapper<MZPlayBack> bean) {
                    applyPlayBacks(bean);
                }

                public void applyPlayBacks(MZDataWrapper<MZPlayBack> bean) {
                    handlePlayBacks(bean);
                }

                @Override
                public void onFailure(int code, String msg) {
                    Logger.d("getPlayBack#onFailure "+msg);
                    showMessage(msg);
                    menuLayout.setCurrentKeyIndex(savedKeyIndex);
                }
            });
        }
    }

    /**
     * An empty result reverts the menu to savedKeyIndex; a changed list restarts from the first
     * video.
     */
    private void handlePlayBacks(MZDataWrapper<MZPlayBack> bean) {
        if (bean == null || bean.getData() == null || bean.getData().size() == 0) {
            showMessage("请稍后再试...");
            menuLayout.setCurrentKeyIndex(savedKeyIndex);
        } else {
            hideGuideText();
            if (!ClickUtils.isSameList(playBacks, bean.getData())) {
                playbackIndex = 0;
                playBacks.clear();
                playBacks.addAll(bean.getData());
                playNext();
            }
        }
    }

    /**
     * Stops and hides every player first, so only one source plays at a time; menu ids other than
     * the four listed leave the screen blank.
     */
    private void playNext() {
       if (playingAd) return;
        hideAllLayouts();
        Logger.d("playNext %s", getString(menuLayout.getCurrentId()));
        switch (menuLayout.getCurrentId()) {
            case R.string.menu_ad: {
                playAd();
            }
            break;
            case R.string.menu_live:
                hideGuideText();
                playLive();
                break;
            case R.string.menu_playback:
                playPlayback();
                break;
            case R.string.menu_scan_video:
                playLocalVideo();
                break;
        }
    }

    /**
     * With no ads loaded, the setup hint appears and another device poll is triggered.
     */
    private void playAd() {
        if (adMedias != null && adMedias.size() > 0) {
            hideGuideText();
            advanceAd();
            adMediaLayout.setMediaData(adMedias.get(adIndex));
        } else {
            showConfigHint();
        }
    }

    /**
     * The first time the ad view becomes visible, the live and playback lists are dropped, so
     * going back to either one refetches and restarts it.
     */
    private void advanceAd() {
        adIndex = (adIndex + 1) % adMedias.size();
        menuLayout.requestFocus();
        menuLayout.setCurrentKeyIndex(MENU_AD_INDEX);
        savedKeyIndex = MENU_AD_INDEX;
        if (adMediaLayout.getVisibility() != View.VISIBLE) {
            adMediaLayout.setVisibility(View.VISIBLE);
            lineInfos.clear();
            playBacks.clear();
        }
    }

    /**
     * Plays the first line, preferring its FLV address and using HLS when FLV is null, then marks
     * live in the menu.
     */
    private void playLive() {
        if (lineInfos.size() == 0) {
            showMessage("暂无直播源");
        } else {
            showPlayer(false);
            MLineInfo lineInfo = lineInfos.get(0);
            if (lineInfo != null) {
                String videoSrc = lineInfo.getFlv() == null ? lineInfo.getHls() : lineInfo.getFlv();
                playTvLayout.play(videoSrc, true);
                menuLayout.setCurrentKeyIndex(MENU_LIVE_INDEX);
            }
        }
    }

    /**
     * The video at playbackIndex is read before the index advances, wrapping to 0 after the last
     * item; an empty URL skips straight to the next one.
     */
    private void playPlayback() {
        if (playBacks.size() <= 0) {
            showMessage("暂无回放");
        } else {
            savedKeyIndex = MENU_PLAYBACK_INDEX;
            menuLayout.setCurrentKeyIndex(savedKeyIndex);
            showPlayer(true);
            String videoSrc = playBacks.get(playbackIndex).getUrl();
            playbackIndex = (playbackIndex + 1) % playBacks.size();
            if (!TextUtils.isEmpty(videoSrc)) {
                Logger.d("playback videoSrc " + videoSrc);
                playTvLayout.play(videoSrc, false);
            } else {
                playNext();
            }
        }
    }

    /**
     * When the player was hidden, the list of the other mode is dropped, so coming back to that
     * mode reloads it.
     */
    private void showPlayer(boolean isPlayback) {
        if (playTvLayout.getVisibility() != View.VISIBLE) {
            playTvLayout.setVisibility(View.VISIBLE);
            if (isPlayback) {
                lineInfos.clear();
            } else {
                playBacks.clear();
            }
        }
    }

    /**
     * Left and right seek only during playback with the menu and the list hidden, up and down open
     * the playback list on the current item, and the menu key toggles the menu; each key press
     * re-arms the 5 s hide timer.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        messageHandler.removeMessages(1102);
        Logger.d("onKeyDown# keyCode " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (menuLayout.getCurrentId() == R.string.menu_playback && menuLayout.getVisibility() != View.VISIBLE && recyclerView.getVisibility() != View.VISIBLE) {
                    playTvLayout.rewind();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (menuLayout.getCurrentId() == R.string.menu_playback && menuLayout.getVisibility() != View.VISIBLE && recyclerView.getVisibility() != View.VISIBLE) {
                    playTvLayout.fastForward();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (playBacks.size() != 0 && menuLayout.getCurrentId() == R.string.menu_playback && menuLayout.getVisibility() != View.VISIBLE && recyclerView.getVisibility() != View.VISIBLE) {
                    menuLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    // Targets the item now playing, one before playbackIndex: with 5 items and
                    // playbackIndex 0, position 4.
                    int targetPos = (playbackIndex - 1 + playBacks.size()) % playBacks.size();
                    recyclerView.scrollToPosition(targetPos);
                    recyclerView.requestFocus();
                    Logger.d("curPos: %d %d", playbackIndex, targetPos);
                    // The item view exists only after layout, so it may be null just after
                    // scrolling; the list then keeps the focus.
                    View view = layoutManager.findViewByPosition(targetPos);
                    if (view != null) {
                        view.requestFocus();
                    }
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                if (menuLayout.getVisibility() != View.VISIBLE) {
                    menuLayout.setVisibility(View.VISIBLE);
                    menuLayout.requestFocus();
                } else {
                    menuLayout.setVisibility(View.INVISIBLE);
                }
                break;
        }
        messageHandler.sendEmptyMessageDelayed(1102, 5000);
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back closes the menu first, then the playback list, and exits only on a second press within
     * ClickUtils' double-click window.
     */
    @Override
    public void onBackPressed() {
        if (menuLayout.getVisibility() == View.VISIBLE) {
            menuLayout.setVisibility(View.GONE);
        } else if (recyclerView.getVisibility() == View.VISIBLE) {
            recyclerView.setVisibility(View.GONE);
        } else {
            if (!ClickUtils.isDoubleClick())
                showMessage("再按一次，程序退出");
            else
                super.onBackPressed();
        }
    }

    /**
     * Reports the device's details and queues message 1103, which calls this method again 30
     * minutes later.
     */
    private void updateDeviceInfo() {
        Logger.d("updateDeviceInfo");
        messageHandler.sendEmptyMessageDelayed(1103, 30 * 60 * 1000);
        // MzApi.changeDevice escapes the device JSON's quotes for the GraphQL string.
        MzApi.changeDevice(DeviceId.getInstance(this).getUuid(), JSON.toJSONString(DeviceUtils.getDeviceInfo(this)), new MyCallback<MDevice>() {
            @Override
            public void onSuccess(MDevice bean) {
                applyDevice(bean);
            }

            public void applyDevice(MDevice device) {
                Logger.d("updateDeviceInfo#onSuccess");
            }

            @Override
            public void onFailure(int code, String msg) {
                Logger.d("updateDeviceInfo#onFailure %d %s", code, msg);
            }
        });
    }

    /**
     * Like the permission dialog, the dialog is built once and later calls toggle it.
     */
    private void confirmLogout() {
        if (exitDialog == null) {
            exitDialog = showDialog("提示", "你真的确定退出应用吗？", "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    exitDialog.cancel();
                    UserSession.getInstance(getContext()).logout();
                    startActivity(new Intent(getContext(), LoginActivity.class));
                    finish();
                }
            }, "取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        } else {
            if (exitDialog.isShowing()) {
                exitDialog.cancel();
            } else {
                exitDialog.show();
            }
        }
    }

    /**
     * A picked video from request 1001 starts local playback from that file; any other result
     * restores the menu held before the change and resumes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001 && resultCode == RESULT_OK) { // 返回存储视频
            String videoPath = data.getStringExtra("video_path");
            if (!TextUtils.isEmpty(videoPath)) {
                loadLocalVideos(videoPath);
                hideAllLayouts();
                playNext();
            }
        } else {      // 返回无效，则继续执行上次状态
            menuLayout.setCurrentKeyIndex(lastMenuIndex);
            playNext();
        }
    }

    /**
     * Collects the videos in the chosen file's folder and starts at the chosen one.
     */
    private void loadLocalVideos(String videoPath) {
        localVideoPaths.clear();
        localVideoPaths = StoragePathHelper.listVideoPaths(new File(videoPath).getParentFile());
        // A chosen file that is no longer there starts the folder from its first video.
        localVideoIndex = Math.max(0, localVideoPaths.indexOf(videoPath));
    }

    /**
     * The file at localVideoIndex is played, then the index advances, wrapping to 0 after the last
     * file.
     */
    private void playLocalVideo() {
        // Empty while the files are browsed: a finished ad or a poll's playNext has nothing to play.
        if (localVideoPaths.size() == 0) return;
        if (playMp4Layout.getVisibility() != View.VISIBLE) {
            playMp4Layout.setVisibility(View.VISIBLE);
        }
        String videoPath = localVideoPaths.get(localVideoIndex);
        playMp4Layout.playUri(videoPath);
        localVideoIndex = (localVideoIndex + 1) % localVideoPaths.size();
    }

    /**
     * Both the hiding and the stopping are needed: a hidden player would otherwise keep its stream
     * running.
     */
    private void hideAllLayouts() {
        Logger.d("hideAllLayoutViews");
        hideLayoutViews();
        stopAllPlayers();
    }

    private void hideLayoutViews() {
        adMediaLayout.setVisibility(View.GONE);
        playTvLayout.setVisibility(View.GONE);
        playMp4Layout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
    }

    private void stopAllPlayers() {
        adMediaLayout.stop();
        playTvLayout.stopPlayback();
        playMp4Layout.stopPlayback();
    }
    private void hideGuideText() {
        if (guideUserText.getVisibility() != View.GONE) {
            guideUserText.setVisibility(View.GONE);
        }
    }

    /**
     * The hint shows everything in the GRAPHQL_BASE_URL metadata before the first "/api"; if
     * "/api" is missing, substring throws, the exception is caught, and the raw base URL stays as
     * the text.
     */
    private void showConfigHint() {
        hideAllLayouts();
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String baseUrl = appInfo.metaData.getString("GRAPHQL_BASE_URL");
            guideUserText.setText(baseUrl);
            if (TextUtils.isEmpty(baseUrl)) return;
            String hintText = String.format("请前往%s《频道管理》栏配置内容吧~", baseUrl.substring(0, baseUrl.indexOf("/api")));
            guideUserText.setText(hintText);
            if (guideUserText.getVisibility() != View.VISIBLE) {
                guideUserText.setVisibility(View.VISIBLE);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        // The pending poll is removed first, so only one device poll, sent at once, is queued.
        messageHandler.removeMessages(1104);
        messageHandler.sendEmptyMessage(1104);
    }

    /**
     * Pending messages are removed, so no hide, report or poll runs after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        messageHandler.removeMessages(1102);
        messageHandler.removeMessages(1104);
        messageHandler.removeMessages(1103);
        super.onDestroy();
    }

    /**
     * Message 1102 hides the menu and the playback list, 1103 sends the device report, and 1104
     * re-polls device info.
     */
    private DelayHandler messageHandler = new DelayHandler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1102:
                    menuLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    break;
                case 1103:
                    updateDeviceInfo();
                    break;
                case 1104:
                    fetchDeviceInfo();
                    break;
            }
            return false;
        }
    });
}
