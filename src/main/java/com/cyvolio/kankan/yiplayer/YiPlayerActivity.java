/*
 * Hosts a video player fragment and feeds it one of three playlists, chosen by the "PlayDataType"
 * intent extra: URLs passed in the intent (0), episodes fetched for a type and id (1), or a live
 * broadcast (2). Each path builds or fetches an EpisodeList on a background AsyncTask, stores it
 * with EpisodeRepository.saveEpisodes at 0, 0, then asks the fragment to load the play list from
 * index 0. For live playback a Handler steps through the states: a one-second countdown (message
 * 1), a switch to on-air (message 0), and an ended screen (message 2). onStop cancels unfinished
 * loads and onStart runs them again.
 */
package com.cyvolio.kankan.yiplayer;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.kkp.R;
import com.alnolia.phone.app.AppHolder;
import com.alnolia.phone.app.KankanBaseStartupActivity;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.episode.EpisodeRepository;
import com.alnolia.phone.image.ImageLoader;
import com.alnolia.phone.live.LiveStarInfo;
import com.alnolia.phone.log.Logger;
import com.alnolia.phone.util.DateUtils;
import com.alnolia.phone.util.DpConverter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class YiPlayerActivity extends KankanBaseStartupActivity {

    private static final String TAG = "YiPlayerActivity";
    /**
     * Set once in onCreate from the intent extra; MovieEpisodesTask fetches only when this is
     * DATA_STREAM.
     */
    private VideoView.PlayDataType playDataType;
    /**
     * Passed with type to DataProxy.getMovieEpisodes; -1 when the intent lacks the extra.
     */
    private int id;
    private int type;
    private int dataType;
    /**
     * Only ever set to false in onCreate, and passed as is to getMovieEpisodes.
     */
    private boolean forceReload;
    private FragmentManager fragmentManager;
    /**
     * Read only by the source path; when null or empty, no source task runs and nothing plays.
     */
    private String[] sourceUrls;
    YiPlayerFragment playerFragment;
    private LinearLayout playerContainer;
    private TextView titleView;
    private TextView liveDescView;
    private RelativeLayout backLayout;
    private RelativeLayout topLayout;
    private ImageView liveLogoView;
    private TextView liveTitleView;
    private TextView liveStateView;
    private TextView liveContentView;
    /**
     * Fixed in onCreate and reused by every live info load, including the reloads from onStart and
     * from handler message 0.
     */
    private String liveId;
    private String liveImageUrl;
    private LiveInfoTask liveInfoTask;
    MovieEpisodesTask movieTask;
    /**
     * Null until a live info load returns a non-null result; the handler and every live screen
     * check it before using it.
     */
    public LiveStarInfo liveBean;
    /**
     * Height for a 16:9 player at full display width, or 0 when the width is not positive, in
     * which case exitFullscreen falls back to 200 dp.
     */
    private int playerHeight = 0;


    /**
     * Message codes: 1 is a countdown tick, 0 means the start time was reached, 2 ends the live
     * show.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // updateRemindTime posts the next message itself, so each tick schedules at
                    // most one more; serverTime then gains 1000 ms, the same delay the tick was
                    // posted with.
                    updateRemindTime();
                    AppHolder.refreshServerTime();
                    AppHolder.serverTime = AppHolder.serverTime + 1000;
                    break;
                case 0:
                    // With no live info yet, a fresh load decides the state; applyLiveInfo picks
                    // its branch from liveStatus.
                    if (liveBean == null) {
                        loadLiveInfo(liveId);
                    } else {
                        // With live info present, go on air directly; setting liveStatus to 2
                        // keeps a later applyLiveInfo from scheduling a second end, and the end is
                        // posted 300000 ms (five minutes) ahead.
                        liveBean.status = 1;
                        liveStatus = 2;
                        refreshLiveState();
                        handler.sendEmptyMessageDelayed(2, 5 * 60 * 1000);
                    }
                    break;
                case 2:
                    showLiveEnded();
                    break;
            }
            return true;
        }
    });
    /**
     * Live state counter: 0 before the first live info result, 1 after it (preview), 2 once on
     * air; changed only by applyLiveInfo and handler message 0.
     */
    private int liveStatus = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yiplayer);
        Logger.debug(TAG, "onCreate");
        playerContainer = (LinearLayout) findViewById(R.id.ll_player_fragment);
        topLayout = (RelativeLayout) findViewById(R.id.rl_top);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView) findViewById(R.id.tv_title);
        liveDescView = (TextView) findViewById(R.id.tv_live_desc);
        liveLogoView = (ImageView) findViewById(R.id.iv_live_content_logo);
        liveTitleView = (TextView) findViewById(R.id.tv_live_title);
        liveStateView = (TextView) findViewById(R.id.tv_live_state);
        liveContentView = (TextView) findViewById(R.id.tv_live_content_des);
        Intent intent = getIntent();
        id = intent.getIntExtra("id", -1);
        type = intent.getIntExtra("type", -1);
        forceReload = false;
        dataType = intent.getIntExtra("PlayDataType", 0);
        // Every live load uses this fixed id, whatever the intent holds.
        liveId = "10013";
        liveImageUrl = intent.getStringExtra("live_img");
        sourceUrls = intent.getStringArrayExtra("source_url");
        // This local value picks the path; any value other than 0, 1 or 2 adds no player fragment
        // and starts no load.
        int dataType = intent.getIntExtra("PlayDataType", 0);
        if (dataType == 0) {
            playDataType = VideoView.PlayDataType.DATA_SOURCE;
            // The fragment is added before any load starts, so loadPlayList in the tasks' results
            // finds a target.
            addPlayerFragment();
            playSourceUrls();
        } else if (dataType == 1) {
            playDataType = VideoView.PlayDataType.DATA_STREAM;
            addPlayerFragment();
            startMovieLoad();
        } else if (dataType == 2) {
            playDataType = VideoView.PlayDataType.LIVE_STREAM;
            addPlayerFragment();
            loadLiveInfo(liveId);
        }

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Example: a display 1080 px wide gives 1080 * 9 / 16 = 607.5, cast down to 607 px.
        int widthRate = 16;
        int heightRate = 9;
        int srcWidth = display.getWidth();
        if (srcWidth > 0)
            playerHeight = (int) (srcWidth * heightRate * 1.0d / widthRate);
        if (playerHeight > 0) {
            RelativeLayout.LayoutParams params =
                    (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
            // A view with no layout params yet gets new RelativeLayout params of the same size.
            if(params == null){
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,playerHeight);
            }else{
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = playerHeight;
            }
            playerContainer.setLayoutParams(params);

            // The logo image gets the player's size so the preview and ended screens cover the
            // same area as the video.
            params = (RelativeLayout.LayoutParams) liveLogoView.getLayoutParams();
            if(params == null){
                params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,playerHeight);
            }else{
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = playerHeight;
            }
            liveLogoView.setLayoutParams(params);
        }
    }

    /**
     * Returns null until live info has loaded.
     */
    public String getLiveTitle(){
        return liveBean==null?null:liveBean.title;
    }

    /**
     * Cancels any earlier load first, so only the newest result reaches onPostExecute; from
     * Honeycomb on, the thread pool lets it run in parallel with other tasks instead of on the
     * serial default executor.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startMovieLoad() {
        if (movieTask != null) {
            movieTask.cancel(true);
            movieTask = null;
        }
        movieTask = new MovieEpisodesTask();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            movieTask.execute();
        } else {
            movieTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Logger.debug(TAG, "onRestoreInstanceState");
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.debug(TAG, "onStart");
        // Loads that onStop cancelled before they finished start again.
        if (liveInfoTask != null && liveInfoTask.isCancelled()) {
            loadLiveInfo(liveId);
        }
        if (movieTask != null && movieTask.isCancelled()) {
            startMovieLoad();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Logger.debug(TAG, "onRestart");

    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.debug(TAG, "onNewIntent");

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Logger.debug(TAG, "onSaveInstanceState");
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        Logger.debug(TAG, "onSaveInstanceState");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onRestoreInstanceState(savedInstanceState, persistentState);
        Logger.debug(TAG, "onRestoreInstanceState");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop");
        // Cancelled tasks never reach onPostExecute, so no result from a load still running is
        // applied after the activity stops; onStart runs such a load again.
        if (liveInfoTask != null && liveInfoTask.getStatus() != AsyncTask.Status.FINISHED) {
            liveInfoTask.cancel(true);
        }
        if (movieTask != null && movieTask.getStatus() != AsyncTask.Status.FINISHED) {
            movieTask.cancel(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops pending ticks, start and end messages so none of them touch views after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        Logger.debug(TAG, "onDestroy");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.debug(TAG, "onConfigurationChanged");
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.debug(TAG, "onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.debug(TAG, "onTrimMemory");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Logger.debug(TAG, "onBackPressed");
    }

    /**
     * Removes a pending delayed end before sending one now, so the five-minute end does not run
     * the ended screen a second time.
     */
    public void requestLiveEnd() {
        if(handler != null){
            handler.removeMessages(2);
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Maps liveBean.status 0 to preview, 1 to on air and 2 to ended; any other status, or no live
     * info, changes nothing.
     */
    private void refreshLiveState(){
        if (liveBean != null) {
            switch (liveBean.status){
                case 0:
                    showLivePreview();
                    break;
                case 1:
                    showLiveOnAir();
                    break;
                case 2:
                    showLiveEnded();
                    break;
            }
        }
    }

    private void showLivePreview() {
        if (liveBean != null) {
            // INVISIBLE rather than GONE keeps the player's space in the layout while the logo is
            // shown.
            playerContainer.setVisibility(View.INVISIBLE);
            titleView.setText("直播");
            if (!DateUtils.isEmptyString(liveImageUrl)) {
                try {
                    ImageLoader.getInstance().displayImage(liveImageUrl, liveLogoView);
                } catch (OutOfMemoryError ex) {
                    Logger.error("ImgLoader", "error = " + ex.getMessage());
                }
            }
            liveLogoView.setVisibility(View.VISIBLE);
            liveStateView.setText("即将开始");
            liveContentView.setText(liveBean.description);
            // Starts the countdown; from here the handler's message 1 keeps it running.
            updateRemindTime();
        }
    }

    /**
     * Parses startTime with the same slash-and-colon pattern applyLiveInfo writes, shows the time
     * left, and posts either the next tick or message 0.
     */
    private void updateRemindTime(){
        if (liveBean != null && liveBean.startTime != null) {
            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date startDate = format.parse(liveBean.startTime);
                Date now = null;
                AppHolder.refreshServerTime();
                // Server time is used when it is positive; otherwise the device clock stands in.
                if (AppHolder.serverTime > 0) {
                    AppHolder.refreshServerTime();
                    now = new Date(AppHolder.serverTime);
                } else {
                    now = new Date();
                }
                Logger.debug(TAG, "updateRemindTime,start:" + startDate + ",now:" + now);
                String differ = formatTimeDiff(now,startDate);
                String content = "直播将在 " + differ + " 后开始，敬请期待";
                Logger.debug(TAG, "preLiveUI,differ:" + differ);
                liveDescView.setText(content);
                long different = startDate.getTime() - now.getTime();
                Logger.debug(TAG, "updateRemindTime:different:" + different);
                // More than 1000 ms left schedules another tick in one second; otherwise message 0
                // switches to on air. Example: 1500 ms left posts a tick, 800 ms left posts
                // message 0.
                if (different > 1000 && handler != null) {
                    handler.sendEmptyMessageDelayed(1, 1000);
                }else if(handler != null){
                    handler.sendEmptyMessage(0);
                }
            } catch (ParseException e) {
                // A start time that does not parse posts no message, so the countdown stops here.
                Logger.error(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns hours:minutes:seconds joined by full-width colons, with whole days folded into the
     * hours and no zero padding; null if either date is null. Example: 90061000 ms is 1 day, 1 h,
     * 1 min and 1 s, giving "25：1：1". A start before now gives negative fields, since Java's
     * remainder keeps the sign.
     */
    public String formatTimeDiff(Date now, Date startDate) {
        String differ = null;
        if (now != null && startDate != null) {
            long timeDiff = startDate.getTime() - now.getTime();
            long minuteOfTime = 60 * 1000;
            long hourOfTime = 60 * minuteOfTime;
            long dayOfTime = 24 * hourOfTime;
            long day = timeDiff / dayOfTime;
            long hour = (timeDiff % dayOfTime) / hourOfTime;
            long minute = (timeDiff % dayOfTime % hourOfTime) / minuteOfTime;
            long second = (timeDiff % dayOfTime % hourOfTime) % minuteOfTime / 1000;
            differ = (hour + 24 * day) + "：" + minute + "：" + second;
        }
        return differ;
    }

    /**
     * Shows the player, hides the countdown text and builds the live play list.
     */
    private void showLiveOnAir() {
        if (liveBean != null) {
            playerContainer.setVisibility(View.VISIBLE);
            liveDescView.setVisibility(View.GONE);
            liveStateView.setText("直播中");
            playLiveEpisodes();
        }
    }

    private void showLiveEnded() {
        // commitAllowingStateLoss lets the removal go through even when message 2 arrives after
        // the activity's state was saved.
        if(fragmentManager != null && playerFragment != null){
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.remove(playerFragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
        playerContainer.setVisibility(View.GONE);
        // Restores the normal layout in case the player was fullscreen when the show ended.
        exitFullscreen();

        // Without live info the container stays GONE; with it, the ended screen sets it to
        // INVISIBLE and locks portrait orientation.
        if (liveBean != null) {
            titleView.setText("直播");
            liveDescView.setVisibility(View.VISIBLE);
            liveDescView.setText("直播已结束，谢谢观看");
            if (!DateUtils.isEmptyString(liveImageUrl)) {
                try {
                    ImageLoader.getInstance().displayImage(liveImageUrl, liveLogoView);
                } catch (OutOfMemoryError ex) {
                    Logger.error("ImgLoader", "error = " + ex.getMessage());
                }
            }
            liveLogoView.setVisibility(View.VISIBLE);
            playerContainer.setVisibility(View.INVISIBLE);
            liveStateView.setText("直播结束");
            liveContentView.setText(liveBean.description);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Builds a new fragment with all intent extras as its arguments and puts it in the player
     * container, whose old views are cleared first.
     */
    private void addPlayerFragment(){
        playerContainer.removeAllViews();
        fragmentManager = getSupportFragmentManager();

        playerFragment = new YiPlayerFragment();
        Bundle bundle = getIntent().getExtras();
        playerFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.ll_player_fragment, playerFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Builds one episode with one part holding one URL per stream, in stream order; stream.profile
     * must be a decimal number, as Integer.parseInt requires.
     */
    private void playLiveEpisodes() {
        Logger.debug(TAG, "直播");
        if (liveBean != null && liveBean.streams != null && liveBean.streams.size() > 0) {
            Episode episode = new Episode(1);
            Episode.Part part = new Episode.Part(liveBean.streams.size());
            for (int j = 0; j < liveBean.streams.size(); j++) {
                LiveStarInfo.Stream stream = liveBean.streams.get(j);
                Episode.Part.URL url = new Episode.Part.URL();
                url.url = stream.url;
                url.profile = toProfile(Integer.parseInt(stream.profile));
                part.addURL(url, j);
            }
            episode.addPart(part, 0);
            //episode add to episodelist
            EpisodeList episodeList = new EpisodeList(1);
            episodeList.addEpisode(episode, 0);

            // Stored at 0, 0, the same place the other paths use, and the fragment is told to load
            // from index 0.
            EpisodeRepository.saveEpisodes(episodeList, 0, 0);
            if (playerFragment != null) {
                playerFragment.loadPlayList(true, 0);
            }
        }
    }


    /**
     * Maps a quality of 320, 480 or 720 to profile 1, 2 or 3; any other value gives 0.
     */
    private int toProfile(int videoQuality) {
        int profile = 0;
        switch (videoQuality) {
            case 320:
                profile = 1;
                break;
            case 480:
                profile = 2;
                break;
            case 720:
                profile = 3;
                break;
            default:
                break;
        }
        return profile;
    }


    /**
     * fetch live info
     *
     * @param liveId
     */
    private void loadLiveInfo(String liveId) {
        if (liveInfoTask != null) {
            liveInfoTask.cancel(true);
            liveInfoTask = null;
        }
        liveInfoTask = new LiveInfoTask();
        liveInfoTask.execute(liveId);
    }

    /**
     * Hides the info panel, top bar and live image, lets the player container fill its parent, and
     * sets the window fullscreen flags; exitFullscreen undoes each of these.
     */
    public void enterFullscreen(){
        findViewById(R.id.live_info_layout).setVisibility(View.GONE);
        findViewById(R.id.rl_top).setVisibility(View.GONE);
        findViewById(R.id.iv_live).setVisibility(View.GONE);
        findViewById(R.id.rl_live_content).setBackgroundResource(R.color.black);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
        if(layoutParams == null){
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        }else{
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        playerContainer.setLayoutParams(layoutParams);

        //全屏播放
        final Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    public void exitFullscreen(){
        findViewById(R.id.live_info_layout).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_top).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_live).setVisibility(View.VISIBLE);
        findViewById(R.id.rl_live_content).setBackgroundResource(R.drawable.app_default_bg);

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
        if(layoutParams == null){
            // Falls back to 200 dp when onCreate could not compute a 16:9 height.
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,playerHeight>0?playerHeight:DpConverter.dpToPx(this,200.0F));
        }else{
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.height = playerHeight>0?playerHeight:DpConverter.dpToPx(this,200.0F);
        }
        playerContainer.setLayoutParams(layoutParams);

        //退出全屏
        final Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The fragment sees each key event first; when it reports the event handled, the activity
        // does not process it.
        if (playerFragment != null && playerFragment.handleBackKeyEvent(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Fetches live info on a worker thread and applies it on the UI thread; a cancelled task never
     * calls applyLiveInfo.
     */
    private class LiveInfoTask extends AsyncTask<String, Integer, LiveStarInfo> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected LiveStarInfo doInBackground(String... liveId) {
            return fetchLiveInfo(liveId);
        }

        @Override
        protected void onPostExecute(LiveStarInfo result) {
            applyLiveInfo(result);
        }


        protected LiveStarInfo fetchLiveInfo(String... liveId) {
            // Only the first argument is used; loadLiveInfo always passes exactly one.
            return DataProxy.getInstance().getLiveInfo(liveId[0]);
        }


        /**
         * A null result is only logged, with no retry. The first result (liveStatus 0) is forced
         * into preview; the second (liveStatus 1) goes on air and schedules the end; later ones
         * keep the status they were fetched with.
         */
        protected void applyLiveInfo(LiveStarInfo info) {
            if (info == null) {
                Logger.error(TAG, "直播信息为空");
            } else {
                liveBean = info;
                Logger.debug(TAG, "onPostExecute,mLiveBean startTime:" + liveBean.startTime);
                if(liveStatus == 0){//第一次
                    liveBean.status = 0;
                    Calendar cal = new GregorianCalendar();
                    Logger.debug(TAG, "onPostExecute,cal:" + cal);
                    // Calendar.MONTH counts from 0, hence the +1; the fields are unpadded, which
                    // the parse in updateRemindTime still reads because slashes, spaces and colons
                    // separate them.
                    String startTime = cal.get(Calendar.YEAR) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.DATE) + " "
                        + cal.get(Calendar.HOUR_OF_DAY) + ":" + cal.get(Calendar.MINUTE) + ":" + cal.get(Calendar.SECOND) ;
                    // The start time becomes the device's current local time to the second, so the
                    // countdown measures from the moment this result arrived.
                    liveBean.startTime = startTime;
                    Logger.debug(TAG, "onPostExecute,mLiveBean startTime2:" + liveBean.startTime);
                    liveStatus = 1;
                }else if (liveStatus == 1){//第二次
                    liveBean.status = 1;
                    handler.sendEmptyMessageDelayed(2, 5 * 60 * 1000);
                    liveStatus = 2;
                }
                refreshLiveState();
            }
        }
    }

    /**
     * Loads the episode list for type and id; if nothing was stored, the activity closes.
     */
    private class MovieEpisodesTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return fetchMovieEpisodes(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onEpisodesLoaded(result);
        }

        protected Boolean fetchMovieEpisodes(Void... params) {
            boolean success = false;
            // Skips the network fetch when the task was cancelled before its background work
            // began.
            if(!isCancelled()){
                if (playDataType == VideoView.PlayDataType.DATA_STREAM) {
                    Logger.debug(TAG, "下载库点播");
                    EpisodeList episodeList = DataProxy.getInstance().getMovieEpisodes(type, id, forceReload);
                    if (episodeList != null) {
                        // Episodes are saved on the worker thread, before onEpisodesLoaded asks
                        // the fragment to read them.
                        EpisodeRepository.saveEpisodes(episodeList, 0, 0);
                        success = true;
                    }
                }
            }
            return success;
        }

        protected void onEpisodesLoaded(Boolean result) {
            // doInBackground always returns a non-null Boolean, so this unboxing cannot see null.
            if (result) {
                if (playerFragment != null) {
                    Logger.debug(TAG, "LoadEpisodesTask,onPostExecute");
                    playerFragment.loadPlayList(true, 0);
                }
            } else {
                Logger.warn(TAG, "剧集列表为空");
                // Without episodes there is nothing to play, so the activity finishes.
                finish();
            }
        }

    }




    /**
     * Starts the source task only for a non-empty URL array; no reference is kept, so onStop does
     * not cancel it.
     */
    private void playSourceUrls() {
        if (sourceUrls != null && sourceUrls.length > 0) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                new SourceUrlTask().execute();
            } else {
                new SourceUrlTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }


    /**
     * Wraps the intent's URLs in one episode with one part, giving every URL profile 1, then loads
     * it into the fragment.
     */
    private class SourceUrlTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            return buildSourceEpisodes(voids);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onSourceUrlsResult(result);
        }

        protected Boolean buildSourceEpisodes(Void... voids) {
            boolean success = false;
            // The check is repeated on the worker thread, so the task returns false instead of
            // building an empty part.
            if (sourceUrls != null && sourceUrls.length > 0) {
                Episode episode = new Episode(1);
                Episode.Part part = new Episode.Part(sourceUrls.length);
                for (int j = 0; j < sourceUrls.length; j++) {
                    Episode.Part.URL url = new Episode.Part.URL();
                    url.url = sourceUrls[j];
                    url.profile = 1;
                    part.addURL(url, j);
                }
                episode.addPart(part, 0);
                //episode add to episodelist
                EpisodeList episodeList = new EpisodeList(1);
                episodeList.addEpisode(episode, 0);

                EpisodeRepository.saveEpisodes(episodeList, 0, 0);
                success = true;
            }
            return success;
        }

        protected void onSourceUrlsResult(Boolean result) {
            super.onPostExecute(result);
            // The play list is loaded only when the URLs were stored and the fragment exists.
            if (result && playerFragment != null) {
                playerFragment.loadPlayList(true, 0);
            }
        }

    }
}
