/*
 * Runs a timed startup test of the player and also drives a staged live-broadcast screen. onCreate
 * starts a background thread that reads integer movie ids from movieid.txt on external storage and
 * plays them in random order. For each id it posts MSG_PLAYER_AND_LOAD to the main-thread handler,
 * which adds a fresh YiPlayerFragment and starts LoadEpisodesTask, then waits on playLock for at
 * most 10 seconds. Timestamps pass between threads through the public static fields, and every
 * successful movie becomes one row of an Excel sheet that is written when the loop ends. The live
 * path (loadLiveInfo, LoadLiveInfoTask, updateLiveUI) moves a broadcast through pre-live, live and
 * post-live screens using delayed handler messages.
 */
package com.alnolia.phone.autotest;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolia.kkp.R;
import com.alnolia.phone.app.KankanBaseStartupActivity;
import com.alnolia.phone.live.LiveStarInfo;
import com.alnolia.phone.data.DataProxy;
import com.alnolia.phone.data.Episode;
import com.alnolia.phone.data.EpisodeList;
import com.alnolia.phone.episode.EpisodeRepository;
import com.alnolia.phone.log.Logger;
import com.cyvolio.kankan.yiplayer.VideoView;
import com.cyvolio.kankan.yiplayer.YiPlayerFragment;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.Number;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * Activity that hosts both flows. The timing fields are public static, so code outside this
 * instance can read and stamp them while the test thread waits.
 */
public class TestYiPlayerActivity extends KankanBaseStartupActivity {

    private static final String TAG = "TestYiPlayerActivity";
    /**
     * Passed to DataProxy.getMovieEpisodes as the cache flag; the test loop sets it to false
     * before every movie.
     */
    private boolean useCache;

    /**
     * movieId, movieType and playDataType are written by the test thread while it holds playLock,
     * just before it posts the load message, and are read by LoadEpisodesTask on its worker
     * thread.
     */
    private int movieId;
    private int movieType;
    /**
     * fetchMovieEpisodes loads only when this is DATA_STREAM; any other value makes the load
     * report failure.
     */
    private VideoView.PlayDataType playDataType;

    /*
     * 	界面
     */
    private LinearLayout playerContainer;
    private RelativeLayout topBarLayout;
    private RelativeLayout backLayout; // 返回按钮
    private TextView titleView; // 标题

    private RelativeLayout liveInfoLayout;
    private TextView liveDescView;
    private FragmentManager fragmentManager;
    /**
     * Replaced by a new instance on every showPlayerFragment call, so a load result always goes to
     * the most recently added fragment.
     */
    YiPlayerFragment playerFragment;

    // 获取单集列表异步加载task
    LoadEpisodesTask episodesTask;

    /**
     * Set by onLiveInfoLoaded; its status and startTime are then overwritten locally to force the
     * live stages.
     */
    public LiveStarInfo liveBean;
    private String liveInfoId;

    /**
     * 加载直播页面异步任务
     */
    private LoadLiveInfoTask liveInfoTask;
    /**
     * Monitor shared by the test thread and the main thread: the test thread waits on it, and
     * onEpisodesLoaded enters it to set episodeLoadFailed and notify.
     */
    public static Object playLock = new Object();
    /**
     * When true, a failed episode load wakes the test thread instead of finishing the activity,
     * and showPlayerFragment adds PlayDataType 1 to the fragment arguments, creating a bundle if
     * the intent had no extras.
     */
    public static boolean notifyOnFailure = true;

    /**
     * Read by the test thread after its wait and reset to false before the next movie, so one
     * failure affects only one row decision.
     */
    public static boolean episodeLoadFailed = false;
    /**
     * All timestamps are System.currentTimeMillis values; playStartTime is the zero point of each
     * row.
     */
    public static long playStartTime = 0;
    /**
     * Counts only movies that produced a row, so it is also the sheet row minus one (row 0 is the
     * header) and failed movies leave no gaps.
     */
    public static int testedCount = 0;

    /**
     * Stamped in onEpisodesLoaded whether the load succeeded or not.
     */
    public static long episodesLoadedTime = 0;
    public static long preparedTime = 0;
    public static long bufferedTime = 0;
    public static long markTime = 0;

    Thread autoTestThread;

    // 测试结束标志
    private boolean autoTestStopped = false;

    // 用于记录播放时间数据的excel文档
    WritableWorkbook excelWorkbook;

    /*
     * 	字段
     */
    private Button quitButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_testyiplayer);

        Logger.debug(TAG, "onCreate");

        playerContainer = (LinearLayout)findViewById(R.id.ll_player_fragment);

        liveInfoLayout = (RelativeLayout)findViewById(R.id.rl_live_info);

        topBarLayout = (RelativeLayout)findViewById(R.id.rl_top);
        backLayout = (RelativeLayout)findViewById(R.id.rl_back);
        backLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView = (TextView)findViewById(R.id.tv_title);
        liveDescView = (TextView)findViewById(R.id.tv_live_desc);

        quitButton = (Button) findViewById(R.id.btn_quit);

        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoTestStopped = true;
            }
        });


        // The test thread starts once the views are found; it only posts messages, and all UI work
        // happens on the handler.
        startAutoTestThread();

    }

    /**
     * Runs runAutoTest on a thread named YiplayerTestThread, because the loop blocks in
     * playLock.wait and must stay off the main thread.
     */
    private void startAutoTestThread () {
        autoTestThread = new Thread(new Runnable() {

            @Override
            public void run() {
                Logger.debug(TAG, "beginAutoTestThread 开始啦");
                runAutoTest();
            }
        }, "YiplayerTestThread");

        autoTestThread.start();
    }

    /**
     * Blocking test loop. It builds the workbook, reads every id before playing any, then plays,
     * waits and records one movie at a time until the ids run out or a stop is requested.
     */
    private void runAutoTest () {

        Logger.debug(TAG, "beginAutoTest");

        // handler becomes null only after onDestroy, so a test thread that starts after
        // destruction does nothing.
        if (handler != null) {



            FileReader movieIdReader = null;
            BufferedReader bufferedReader = null;

            try {

                // The external storage root holds both the input id file and the output
                // spreadsheet.
                String sdCard = Environment.getExternalStorageDirectory().getPath();

                Calendar cal = Calendar.getInstance();
                // Calendar.MONTH is zero-based, hence the +1; at 09:07 on the 5th of March the
                // stamp becomes 03050907.
                String month = String.format("%02d", cal.get(Calendar.MONTH) + 1);
                String day = String.format("%02d", cal.get(Calendar.DAY_OF_MONTH));
                String hour = String.format("%02d", cal.get(Calendar.HOUR_OF_DAY));
                String minute = String.format("%02d", cal.get(Calendar.MINUTE));
                // Each field is padded to two digits, so different times give different names.
                String timeStamp = month + day + hour + minute;

                // Example: playtimetest03050907.xls; runs in the same minute produce the same
                // name.
                String excelPath = sdCard + "/playtimetest" + timeStamp + ".xls";

                // The workbook is created before the id file is opened, so even a missing or
                // malformed id file leaves an xls holding only the header row, written in finally.
                excelWorkbook = Workbook.createWorkbook(new FileOutputStream(excelPath));
                WritableSheet sheet = excelWorkbook.createSheet("playertime", 0);
                // Row 0 header: columns ending in A hold absolute timestamps, columns ending in R
                // hold the differences between consecutive stages, and TotalCost spans the whole
                // start.
                String[] columnNames = new String[]{"编号", "movieId", "EpisodeA", "EpisodeR", "onPreparedA", "onPrepareR", "onBuffering100A", "onBuffering100R", "TotalCost"};
                for (int i = 0; i < columnNames.length; i++) {
                    Label label = new Label(i, 0, columnNames[i]);

                    sheet.addCell(label);
                }

                Logger.debug(TAG, "beginAutoTest, path:" + sdCard);
                // Every line must be a decimal integer; a blank or non-numeric line makes parseInt
                // throw, which aborts the test before any movie plays.
                movieIdReader = new FileReader(sdCard + "/movieid.txt");
                bufferedReader = new BufferedReader(movieIdReader);
                String movieIdStr;


                testedCount = 0;
                List<Integer> movieList = new ArrayList<Integer>();

                while ((movieIdStr = bufferedReader.readLine()) != null) {
                    movieList.add(Integer.parseInt(movieIdStr));
                }

                Logger.debug(TAG, "已经读取movieId.txt完毕，共读取到：" + movieList.size() + "条");

                // (int)(Math.random()*size) gives an index from 0 to size-1; an empty file makes
                // get() throw, which jumps to the finally block.
                Integer movieIdObj = movieList.get((int) (Math.random()*movieList.size()));

                // Holds the start time here and is replaced by the elapsed time after the loop.
                long totalTime = System.currentTimeMillis();

                // movieIdObj always comes from a list of parsed ints, so the loop ends through
                // autoTestStopped or the break below.
                while (movieIdObj != null && !autoTestStopped) {

                    // wait() releases playLock while sleeping, which lets onEpisodesLoaded enter
                    // its synchronized block and notify this thread.
                    synchronized (playLock) {
                        // Set before the message is posted so the episode task started by the
                        // handler reads this movie's values.
                        movieId = movieIdObj;
                        movieType = 0;
                        useCache = false;
                        playDataType = VideoView.PlayDataType.DATA_STREAM;

                        playStartTime = System.currentTimeMillis();
                        Logger.debug(TAG, "第" + testedCount + "个，movieId:" + movieId + "开播");
                        if (handler != null) {
                            // Handled on the main thread by startPlayerAndLoad, which adds the
                            // fragment and starts the episode load.
                            handler.sendEmptyMessage(MSG_PLAYER_AND_LOAD);
                        }
                        Logger.debug(TAG, "第" + testedCount + "个，movieId:" + movieId + "等待播放完成");

                        // Each movie gets at most 10 seconds; the wait ends early when the player
                        // shows the first frame or a failed episode load calls notify().
                        playLock.wait(10 * 1000);
                        if (handler != null) {
                            // MSG_PLAY_END goes through handlePostLiveMessage to showPostLiveUI,
                            // which removes the player fragment before the next movie adds a new
                            // one.
                            handler.sendEmptyMessage(MSG_PLAY_END);
                        }
                        // A failed load writes no row and leaves testedCount unchanged.
                        if (!episodeLoadFailed) {

                            // bufferedTime is stamped when the wait ends, so it is either the
                            // first frame or the end of the 10-second window.
                            bufferedTime = System.currentTimeMillis();

                            // Cells go to row testedCount+1 because row 0 holds the header; column
                            // 0 is the sequence number.
                            Number nLabel = new Number(0, testedCount+1, testedCount);
                            sheet.addCell(nLabel);

                            Label idLable = new Label(1, testedCount+1, ""+movieId);
                            sheet.addCell(idLable);

                            Number episodeALabel = new Number(2, testedCount+1, episodesLoadedTime);
                            sheet.addCell(episodeALabel);

                            // Example: playStartTime 1000 and episodesLoadedTime 1800 give 800 ms
                            // for fetching the episode list.
                            long episodeRealCost = episodesLoadedTime - playStartTime;
                            Number episodeRLabel = new Number(3, testedCount+1, episodeRealCost);
                            sheet.addCell(episodeRLabel);

                            // The player fragment stamps preparedTime when the video is prepared.
                            Number preparedALabel = new Number(4, testedCount+1, preparedTime);
                            sheet.addCell(preparedALabel);

                            // Continuing the example with preparedTime 2500, the prepare stage
                            // costs 700 ms.
                            long preparedRealCost = preparedTime - episodesLoadedTime;
                            Number preparedRLabel = new Number(5, testedCount+1, preparedRealCost);
                            sheet.addCell(preparedRLabel);

                            Number bufferALabel = new Number(6, testedCount+1, bufferedTime);
                            sheet.addCell(bufferALabel);

                            // With bufferedTime 4000 the buffering stage costs 1500 ms.
                            long bufferRealCost = bufferedTime - preparedTime;
                            Number bufferRLabel = new Number(7, testedCount+1, bufferRealCost);
                            sheet.addCell(bufferRLabel);

                            // Equals the sum of the three stage costs: 800 + 700 + 1500 = 3000 ms
                            // in the example.
                            long totalRealCost = bufferedTime - playStartTime;
                            Number totalLabel = new Number(8, testedCount+1, totalRealCost);
                            sheet.addCell(totalLabel);


                            Logger.debug(TAG, "第" + testedCount + "个，movieId:" + movieId + ",Episode:" + (episodesLoadedTime - playStartTime)
                                    + ",Prepared:" + (preparedTime - episodesLoadedTime) + ",Buffer100:" + (bufferedTime - preparedTime)
                                    + ",开播总耗时:" + totalRealCost);

                            testedCount++;


                        } else {
                            Logger.debug(TAG, "获取剧集列表出错了,movieId:" + movieId);
                        }
                        // Reset in both branches so the next movie starts as not failed.
                        episodeLoadFailed = false;
                        // movieIdObj is an Integer, so this is remove(Object), which drops the
                        // first equal element; an id listed twice in the file is therefore played
                        // twice.
                        movieList.remove(movieIdObj);
                        // The loop stops once every id has been tried.
                        if (!movieList.isEmpty()) {
                            // Picks uniformly among the remaining ids, so the play order changes
                            // from run to run.
                            int randIndex = (int) (Math.random()*movieList.size());
                            Logger.debug(TAG, "movieList.size:" + movieList.size() + ",randIndex:" + randIndex);
                            movieIdObj = movieList.get(randIndex);
                        } else {
                            break;
                        }
                    }
                }

                // The elapsed time includes the waits of failed movies, while the average below
                // divides only by successful ones; 3 rows in 30000 ms give 10000.0.
                totalTime = System.currentTimeMillis() - totalTime;

                // Divided as a double, so the fraction stays; with testedCount at 0 it is Infinity.
                double avgTotal = (double) totalTime / (testedCount);

                Logger.debug(TAG, "共:" + testedCount + "条,共耗时:" + totalTime +",单条平均耗时:" + avgTotal);

            } catch (Exception e) {

                // Any exception ends the whole test, including a failure while adding a cell;
                // finally still writes what was recorded.
                e.printStackTrace();

            } finally {
                try {
                    // movieIdReader is always set before bufferedReader, so it is non-null
                    // whenever bufferedReader is.
                    if (bufferedReader != null) {
                        bufferedReader.close();
                        movieIdReader.close();
                    }
                    // write() flushes the collected cells to the file before close().
                    if (excelWorkbook != null) {
                        excelWorkbook.write();
                        excelWorkbook.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void startLoadEpisodesTask() {
        // Cancels an earlier load so that only the newest task reaches onEpisodesLoaded.
        if (episodesTask != null) {
            episodesTask.cancel(true);
            episodesTask = null;
        }

        episodesTask = new LoadEpisodesTask();

        // From Honeycomb on, plain execute() runs tasks one at a time, so the thread pool lets
        // this load run in parallel with other tasks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            episodesTask.execute();
        } else {
            episodesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
    public void onSaveInstanceState(Bundle outState,
            PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);

        Logger.debug(TAG, "onSaveInstanceState");
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState,
            PersistableBundle persistentState) {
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

        // Cancelling the tasks keeps their onPostExecute from touching the player once the
        // activity is no longer visible.
        if (liveInfoTask != null) {
            liveInfoTask.cancel(true);
            liveInfoTask = null;
        }

        if (episodesTask != null) {
            episodesTask.cancel(true);
            episodesTask = null;
        }

        // Only the stop flag is set; a waiting test thread still finishes its current 10-second
        // wait.
        if (autoTestThread != null) {
            autoTestStopped = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        autoTestStopped = true;

        // Pending messages are dropped, and the null handler makes the test thread's null checks
        // skip further posts.
        handler.removeCallbacksAndMessages(null);
        handler = null;

        // Writes whatever the test thread has recorded so far.
        if (excelWorkbook != null) {
            try {
                excelWorkbook.write();
                try {
                    excelWorkbook.close();
                } catch (WriteException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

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
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity; each message is dispatched by its what code.
     */
    Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            switch (msg.what) {
            case MSG_PLAYER_AND_LOAD:
                startPlayerAndLoad();
                break;

            // 加载直播信息
            case MSG_LIVE_UI_PRE:
                // Arrives after the pre-live countdown and reloads the live info, which moves the
                // flow to its next stage.
                loadLiveInfo(liveInfoId);
                break;

            // 直播结束的ui更新
            case MSG_LIVE_UI_POST:
                showPostLiveUI();
                break;

            case MSG_LIVE_UI_UPDATE_REMIND:

                updateRemindTime();
                break;

            case MSG_PLAY_END:
                handlePostLiveMessage();
                break;

            default:
            }

            return true;
        }

    });

    // 播放输出的处理
    private static final int MSG_PLAYER_AND_LOAD = 10;

    // 直播流程的控制
    private static final int MSG_LIVE_UI_PRE = 0;
    /**
     * The live codes 0 to 2 and the test codes 10 and 11 are distinct, so the single switch can
     * route both flows.
     */
    private static final int MSG_LIVE_UI_POST = 2;

    // 直播日期提醒计时更新
    private static final int MSG_LIVE_UI_UPDATE_REMIND = 1;

    private static final int MSG_PLAY_END = 11;



    /**
     * The fragment field is assigned before the load starts, so onEpisodesLoaded finds the
     * fragment even though the transaction is committed later.
     */
    private void startPlayerAndLoad() {
        showPlayerFragment();

        startLoadEpisodesTask();
    }

    private void handlePostLiveMessage() {
        showPostLiveUI();
    }

    /**
     * Counts completed live-info loads: stage 0 forces the pre-live state, stage 1 forces live,
     * and later loads keep the status the server sent.
     */
    private int liveStage = 0;
    /**
     * Status 0 shows the countdown, 1 starts playback, 2 shows the ended screen; any other status
     * changes nothing.
     */
    private void updateLiveUI() {
        if (liveBean != null) {
            switch (liveBean.status) {
            case 0:
                showPreLiveUI();
                break;
            case 1:
                showLiveUI();
                break;
            case 2:
                showPostLiveUI();
                break;

            default:
                break;
            }
        }
    }

    // 正在直播
    private void showLiveUI() {
        if (liveBean != null) {

            liveInfoLayout.setVisibility(View.GONE);

            showPlayerFragment();
            playLiveEpisodes();
        }
    }

    /**
     * Shows the countdown and schedules MSG_LIVE_UI_PRE for the start time; if the start has
     * already passed the delay is negative, and Handler treats it as zero.
     */
    private void showPreLiveUI() {
        if (liveBean != null) {
            liveInfoLayout.setVisibility(View.VISIBLE);
            titleView.setText("直播："+liveBean.title);

            // Starts the countdown text, which refreshes itself every second.
            updateRemindTime();

            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
            try {
                Date startDate = format.parse(liveBean.startTime);
                Date nowDate = new Date();

                Logger.debug(TAG, "preLiveUI,start:" + startDate + ",now:" + nowDate);

                long different = startDate.getTime() - nowDate.getTime();
                Logger.debug(TAG, "preLiveUI,different:" + different);
                handler.sendEmptyMessageDelayed(MSG_LIVE_UI_PRE, different);

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 更新直播开始倒计时日期
     */
    private void updateRemindTime () {
        // Reschedules itself every second while more than one second remains, so the text stops at
        // the last second and MSG_LIVE_UI_PRE takes over.
        if (liveBean != null && liveBean.startTime != null) {
            try {

                String remindStr = liveBean.title + "将在"
                        + liveBean.startTime + "准时开始！";

                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date startDate = format.parse(liveBean.startTime);
                Date nowDate = new Date();

                Logger.debug(TAG, "updateRemindTime,start:" + startDate + ",now:" + nowDate);

                String differStr = formatTimeLeft(nowDate, startDate);
                remindStr = remindStr + "\n" + "还剩"
                        + differStr + "呢，客官要不先看点别哒！";
                Logger.debug(TAG, "preLiveUI,differ:" + differStr);
                liveDescView.setText(remindStr);

                long different = startDate.getTime() - nowDate.getTime();
                Logger.debug(TAG, "updateRemindTime:different:" + different);

                if (different > 1000) {
                    if (handler != null) {
                        handler.sendEmptyMessageDelayed(MSG_LIVE_UI_UPDATE_REMIND, 1000);
                    }
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null if either date is null.
     */
    public String formatTimeLeft(Date nowDate, Date startDate) {
        // Returns null if either date is null.
        if (nowDate == null || startDate == null) {
            return null;
        }

        // Splits the difference by repeated division and remainder; 90061000 ms gives 1天1小时1分1秒. A
        // past start gives negative parts, because Java division truncates toward zero.
        long differMillis = startDate.getTime() - nowDate.getTime();
        long second = 1000;
        long minute = 60 * second;
        long hour = 60 * minute;
        long day = 24 * hour;

        long differDay = differMillis / day;

        long remainder = differMillis % day;

        long differHour = remainder / hour;

        remainder = remainder % hour;

        long differMinute = remainder / minute;

        remainder = remainder % minute;

        long differSec = remainder / second;

        return differDay + "天" + differHour + "小时" + differMinute + "分" + differSec + "秒";
    }

    // 直播结束
    private void showPostLiveUI() {
        // Used at the end of each test movie and at the end of a live broadcast.
        Logger.debug(TAG, "postLiveUI,mPlayerStub.getChildCount" + playerContainer.getChildCount());

        // commitAllowingStateLoss lets the removal go through even after the state has been saved,
        // for example when a test message arrives while the activity is stopped.
        if (fragmentManager != null && playerFragment != null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(playerFragment);
            ft.commitAllowingStateLoss();
            playerContainer.removeAllViews();
            Logger.debug(TAG, "postLiveUI,mPlayerStub.getChildCount" + playerContainer.getChildCount());
        }

        // Shows the info panel, which showPlayerFragment hides again.
        liveInfoLayout.setVisibility(View.VISIBLE);

        if (liveBean != null) {
            titleView.setText("直播："+liveBean.title);
            liveDescView.setText(liveBean.title + "直播已结束!!");
        }
    }

    /**
     * Adds a new YiPlayerFragment each time, after clearing any views left in the container.
     */
    private void showPlayerFragment() {
        liveInfoLayout.setVisibility(View.GONE);

        if (playerContainer != null && playerContainer.getChildCount() > 0 ) {
            Logger.debug(TAG, "postLiveUI,mPlayerStub.addPlayerFragment" + playerContainer.getChildCount());
            playerContainer.removeAllViews();
        }

        fragmentManager = getSupportFragmentManager();
        playerFragment = new YiPlayerFragment();

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // With notifyOnFailure false and no intent extras, the fragment gets null arguments.
        if (bundle == null && notifyOnFailure) {
            bundle = new Bundle();
        }

        if (notifyOnFailure) {
            bundle.putInt("PlayDataType", 1);
        }

        playerFragment.setArguments(bundle);
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.add(R.id.ll_player_fragment, playerFragment);
        ft.commitAllowingStateLoss();

    }

    /**
     * 播放直播源
     */
    private void playLiveEpisodes () {
        // Builds a one-episode list with one part holding up to two stream URLs, saves it at
        // position 0,0 in EpisodeRepository, and asks the fragment to load entry 0, the same steps
        // the on-demand path takes after a successful load.
        Logger.debug(TAG, "直播");

        if (liveBean != null && liveBean.urls != null) {
            Episode episodeRaw = new Episode(1);
            Episode.Part part = new Episode.Part(2);
            // liveBean.urls must hold at least two entries, otherwise get throws.
            if (liveBean.urls.get(0) != null) {
                Episode.Part.URL url = new Episode.Part.URL();
                url.url = liveBean.urls.get(0).url;
                // width must be a decimal string, or parseInt throws NumberFormatException.
                url.profile = getProfileForWidth(Integer.parseInt(liveBean.urls.get(0).width));
                part.addURL(url, 0);
            }
            if (liveBean.urls.get(1) != null) {
                Episode.Part.URL url = new Episode.Part.URL();
                url.url = liveBean.urls.get(1).url;
                url.profile = getProfileForWidth(Integer.parseInt(liveBean.urls.get(1).width));
                part.addURL(url, 1);
            }

            episodeRaw.addPart(part, 0);
            EpisodeList episodeListRaw = new EpisodeList(1);

            episodeListRaw.addEpisode(episodeRaw, 0);

            EpisodeRepository.saveEpisodes(episodeListRaw, 0, 0);
            if (playerFragment != null) {
                playerFragment.loadPlayList(true, 0);
            }
        }
    }

    /**
     * Maps a stream width to a profile number: 320 gives 1, 480 gives 2, 720 gives 3, and any
     * other width, such as 1080, gives 0.
     */
    private int getProfileForWidth(int width) {
        if (width == 320) {
            return 1;
        } else if (width == 480) {
            return 2;
        } else if (width == 720) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * 点播剧集列表加载异步任务
     */
    private class LoadEpisodesTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return fetchMovieEpisodes(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onEpisodesLoaded(result);
        }

        /**
         * Runs on the worker thread and returns true only when DataProxy returns a non-null list,
         * which is saved before returning.
         */
        protected Boolean fetchMovieEpisodes(Void... params) {
            Boolean ret = false;

            if (!isCancelled() && playDataType == VideoView.PlayDataType.DATA_STREAM) {
                Logger.debug(TAG, "下载库点播");
                EpisodeList episodeList = DataProxy.getInstance()
                        .getMovieEpisodes(movieType, movieId, useCache);

                if (episodeList != null) {
                    EpisodeRepository.saveEpisodes(episodeList, 0, 0);
                    ret = true;
                }
            }

            return ret;
        }

        /**
         * Runs on the main thread. Success does not notify playLock here, so the test thread's
         * wait ends either through another notify or after its 10 seconds.
         */
        protected void onEpisodesLoaded(Boolean result) {
            episodesLoadedTime = System.currentTimeMillis();
            if (result) {
                if (playerFragment != null) {
                    Logger.debug(TAG, "LoadEpisodesTask,onPostExecute");
                    playerFragment.loadPlayList(true, 0);
                }
            } else {
                Logger.warn(TAG, "剧集列表为空，该条测试结束");

                // Only the failure path notifies, so the test thread moves on at once instead of
                // waiting out the full 10 seconds.
                if (notifyOnFailure) {
                    synchronized (playLock) {
                        episodeLoadFailed = true;
                        playLock.notify();
                    }
                } else {
                    finish();
                }

            }
        }
    }

    /**
     * 直播信息加载异步任务
     */
    private class LoadLiveInfoTask extends AsyncTask<String, Void, LiveStarInfo> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected LiveStarInfo doInBackground(String... params) {
            return fetchLiveInfo(params);
        }

        @Override
        protected void onPostExecute(LiveStarInfo liveInfo) {
            onLiveInfoLoaded(liveInfo);
        }

        /**
         * The live id arrives as the single argument given to execute in loadLiveInfo.
         */
        protected LiveStarInfo fetchLiveInfo(String... params) {
            return DataProxy.getInstance().getLiveInfo(params[0]);
        }

        /**
         * A null result leaves the stage counter unchanged, so the next load retries the same
         * stage.
         */
        protected void onLiveInfoLoaded(LiveStarInfo liveInfo) {
            if (liveInfo == null) {
                Logger.error(TAG, "直播信息为空");
            } else {
                liveBean = liveInfo;
                Logger.debug(TAG, "onPostExecute,mLiveBean startTime:" + liveBean.startTime);
                // The first load forces pre-live with a start five seconds from now, so the
                // countdown runs briefly before MSG_LIVE_UI_PRE reloads. Second 57 becomes 62,
                // which the lenient default parse rolls over into the next minute and 2 seconds.
                if(liveStage == 0){
                    liveBean.status = 0;

                    Calendar cal = new GregorianCalendar();
                    Logger.debug(TAG, "onPostExecute,cal:" + cal);
                    int year = cal.get(Calendar.YEAR);
                    int month = cal.get(Calendar.MONTH) + 1;
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);
                    int second = cal.get(Calendar.SECOND) + 5;

                    String startTime = year + "/" + month + "/" + day + " " + hour +
                            ":" + minute + ":" + second;
                    liveBean.startTime = startTime;

                    Logger.debug(TAG, "onPostExecute,mLiveBean startTime2:" + liveBean.startTime);

                } else if (liveStage == 1) {
                    liveBean.status = 1;

                    handler.sendEmptyMessageDelayed(MSG_LIVE_UI_POST, 10 * 1000);
                }

                liveStage++;

                updateLiveUI();
            }
        }

    }

    /**
     * 加载直播信息
     */
    private void loadLiveInfo(String liveId) {

        // Cancels an earlier load so that only the newest result reaches onLiveInfoLoaded and
        // advances liveStage.
        if (liveInfoTask != null) {
            liveInfoTask.cancel(true);
            liveInfoTask = null;
        }
        liveInfoTask = new LoadLiveInfoTask();
        liveInfoTask.execute(liveId);
    }

}
