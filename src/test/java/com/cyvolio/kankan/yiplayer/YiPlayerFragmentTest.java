/*
 * Exercises the video player fragment from the main page. The AppPlayer bridge starts an episode
 * list, and reflection reaches the VideoView's MediaPlayer, so tests can wait for a given url to
 * play, fire errors and read positions. The shadow media player reports a length of DURATION for
 * every source. Moving the clock by DURATION therefore finishes a part, which lets tests follow
 * the list from part to part and from episode to episode. Other tests drive the controls: retry
 * and replay, headset unplug, full screen and the back key, touch drags for seek, volume and
 * brightness, the mobile network prompt, and YiPlayerActivity given plain urls.
 */
package com.cyvolio.kankan.yiplayer;

import static com.alnolia.phone.testing.AppTests.idle;
import static com.alnolia.phone.testing.AppTests.idleFor;
import static com.alnolia.phone.testing.AppTests.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnolia.kkp.R;
import com.alnolia.phone.MainActivity;
import com.alnolia.phone.jsinterface.MediaPlayerBridge;
import com.alnolia.phone.testing.AppTests;
import com.alnolia.phone.util.SettingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The player as the user drives it, started by the page through AppPlayer (or by YiPlayerActivity). */
@RunWith(RobolectricTestRunner.class)
public class YiPlayerFragmentTest {

    /**
     * Length in ms that every source reports; idleFor(DURATION) plays a part to its end.
     */
    public static final int DURATION = 10000;
    /** Two episodes: E1 in two parts (part a at profiles 1 and 3, part b), E2 in one part (c). */
    public static final String LIST = "{'episodes':[{'title':'E1','parts':["
            + "{'urls':[{'url':'http://v.example/a1','profile':1},{'url':'http://v.example/a3','profile':3}]},"
            + "{'urls':[{'url':'http://v.example/b1','profile':1}]}]},"
            + "{'title':'E2','parts':[{'urls':[{'url':'http://v.example/c1','profile':1}]}]}]}";

    /** Calls AppPlayer as the main page does; ' stands for ". */
    public static String call(MainActivity main, String method, String params) {
        MediaPlayerBridge page = AppTests.bridge(main.getMainWebView(), MediaPlayerBridge.JS_INTERFACE_ALIAS);
        // Every single quote becomes a double quote, so a value containing a literal ' cannot be
        // passed.
        return page.CallAndroid(method, params.replace('\'', '"'));
    }

    /** Every source lasts DURATION ms; the main screen starts on Wi-Fi. */
    public static MainActivity startMain() {
        // Set before the activity starts, so every later source gets this length.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        return AppTests.startMain();
    }

    public static MainActivity play(int type, String list) {
        MainActivity main = startMain();
        // Position 0 starts at the first episode; the type is passed through unchanged.
        call(main, "PlayEpisodeList", "{'type':" + type + ",'position':0,'episodeList':" + list + "}");
        return main;
    }

    /** The MediaPlayer of the activity's VideoView, null when none is open. */
    public static MediaPlayer player(Activity activity) {
        // Reads the VideoView's private engine, then that engine's mediaPlayer; returns null when
        // no engine exists, as after declining the mobile prompt.
        Object engine = ReflectionHelpers.getField(activity.findViewById(R.id.video), "engine");
        return engine == null ? null : (MediaPlayer) ReflectionHelpers.getField(engine, "mediaPlayer");
    }

    public static void waitPlaying(Activity activity, String url) throws Exception {
        waitFor(() -> {
            MediaPlayer mp = player(activity);
            // All three checks are needed: a player can exist while still preparing or while it
            // holds the previous part's source.
            return mp != null && mp.isPlaying() && shadowOf(mp).getDataSource().equals(DataSource.toDataSource(url));
        });
    }

    private static View findText(View view, String text) {
        // Depth-first in pre-order, with the first exact match winning; a missing label returns
        // null, and callers then throw on performClick.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof check is repeated on every pass, so a view that is not a group has no
        // children to search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        // All events share one timestamp, so the gesture has no duration and only the positions
        // differ.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        // Four moves at quarter steps: for x from 10 to 10 + w/2 they land at 10 + w/8, 10 + w/4,
        // 10 + 3w/8 and 10 + w/2.
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE,
                    x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x1, y1, 0));
        // Runs posted work, such as a seek, before the caller asserts.
        idle();
    }

    @Test
    public void errorShowsRetryAndCompletionPlaysNextPartThenNextEpisodeThenReplay() throws Exception {
        MainActivity main = play(2, LIST);
        waitPlaying(main, "http://v.example/a1");
        TextView repeat = main.findViewById(R.id.tv_repeat);
        // An error from the shadow player shows the retry overlay with its retry label, and
        // clicking it restarts the same part.
        shadowOf(player(main)).invokeErrorListener(1, -1004);
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlayout_repeat).getVisibility());
        assertEquals(main.getString(R.string.player_retry), repeat.getText().toString());
        repeat.performClick();
        waitPlaying(main, "http://v.example/a1");

        // Each DURATION finishes the playing part: a1, then E1's part b1, then E2's only part c1.
        // After the last part the overlay offers replay, which restarts c1.
        idleFor(DURATION);
        waitPlaying(main, "http://v.example/b1");
        idleFor(DURATION);
        waitPlaying(main, "http://v.example/c1");
        idleFor(DURATION);
        assertFalse(player(main).isPlaying());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlayout_repeat).getVisibility());
        assertEquals(main.getString(R.string.player_replay), repeat.getText().toString());
        repeat.performClick();
        waitPlaying(main, "http://v.example/c1");
    }

    @Test
    public void afterLeavingAndComingBackTheNextPartStartsFromItsBeginning() throws Exception {
        // Builds the controller itself, since it needs the ActivityController to drive the
        // lifecycle, so it sets the length, singletons and Wi-Fi here.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        AppTests.resetSingletons();
        AppTests.setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        idle();
        MainActivity main = controller.get();
        call(main, "PlayEpisodeList", "{'type':2,'position':0,'episodeList':" + LIST + "}");
        waitPlaying(main, "http://v.example/a1");
        // At 6 s into part a, the activity is paused, stopped and resumed; the same part goes on,
        // and the remaining 4 s complete it.
        idleFor(6000);
        controller.pause().stop().restart().resume();
        waitPlaying(main, "http://v.example/a1");
        idleFor(DURATION - 6000);
        waitPlaying(main, "http://v.example/b1");
        // A position under 1000 ms shows b1 began at its start and did not take a1's 6000 ms
        // position.
        assertTrue("position " + player(main).getCurrentPosition(), player(main).getCurrentPosition() < 1000);
    }

    @Test
    public void unpluggingAHeadsetPausesAndThePlayButtonPlaysAgain() throws Exception {
        MainActivity main = play(2, LIST);
        waitPlaying(main, "http://v.example/a1");
        // 8600 ms in; after resuming, the position is checked against this value within 100 ms.
        idleFor(8600);
        MediaPlayer playing = player(main);
        // A state of 0 in ACTION_HEADSET_PLUG means unplugged.
        main.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(playing.isPlaying());
        View playButton = main.findViewById(R.id.ib_play);
        assertEquals(View.VISIBLE, playButton.getVisibility());
        playButton.performClick();
        waitPlaying(main, "http://v.example/a1");
        assertEquals(View.GONE, playButton.getVisibility());
        // the paused video goes on where it stopped
        assertSame(playing, player(main));
        assertEquals(8600, playing.getCurrentPosition(), 100);
    }

    @Test
    public void fullScreenToggleAndBackKeyTurnLandscapeAndBackToPortrait() throws Exception {
        MainActivity main = play(2, LIST);
        waitPlaying(main, "http://v.example/a1");
        View container = main.findViewById(R.id.fl_fragment_container);
        View root = (View) main.findViewById(R.id.video).getParent();
        // Saved so leaving full screen can be checked against the original portrait height.
        int portraitHeight = container.getLayoutParams().height;

        // The controls are found by their label in the tree under the video's parent.
        findText(root, "全屏").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, container.getLayoutParams().height);
        findText(root, "退出全屏").performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(portraitHeight, container.getLayoutParams().height);

        findText(root, "全屏").performClick();
        // In full screen the back key must be consumed (returns true) and only return to portrait,
        // with playback still running.
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.getRequestedOrientation());
        assertEquals(portraitHeight, container.getLayoutParams().height);
        assertTrue(player(main).isPlaying());
    }

    @Test
    public void dragsSeekAndSetVolumeOnTheRightAndBrightnessOnTheLeft() throws Exception {
        MainActivity main = play(2, LIST);
        waitPlaying(main, "http://v.example/a1");
        View video = main.findViewById(R.id.video);
        ViewGroup parent = (ViewGroup) video.getParent();
        // The touch overlay is the sibling right after the video in its parent; it must already be
        // laid out so the drags have a size to work with.
        View overlay = parent.getChildAt(parent.indexOfChild(video) + 1);
        int w = overlay.getWidth();
        int h = overlay.getHeight();
        assertTrue(w > 0 && h > 0);

        // A horizontal drag across half the width seeks forward at least half of DURATION, but not
        // to the end.
        drag(overlay, 10, h / 2f, 10 + w / 2f, h / 2f);
        int position = player(main).getCurrentPosition();
        assertTrue("position " + position, position >= DURATION / 2 && position < DURATION);

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Upward drags run from h − 2 to 2; at three quarters of the width the drag must raise the
        // music volume.
        drag(overlay, w * 0.75f, h - 2, w * 0.75f, 2);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);

        // 102 of the 0–255 system range is 0.4, so a window brightness above 0.4 shows the
        // left-side drag raised it from the system value.
        Settings.System.putInt(main.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        drag(overlay, w * 0.25f, h - 2, w * 0.25f, 2);
        assertTrue(main.getWindow().getAttributes().screenBrightness > 0.4f);
        assertEquals(View.VISIBLE, main.findViewById(R.id.voice_light_widget).getVisibility());
    }

    @Test
    public void onAMobileNetworkTheFirstPlayAsksFirst() throws Exception {
        MainActivity main = startMain();
        AppTests.setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // No position is given, yet after consent the first part a1 plays.
        call(main, "PlayEpisodeList", "{'type':2,'episodeList':" + LIST + "}");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof SettingDialog);
        SettingDialog dialog = (SettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Declining creates no player and leaves the play button showing; pressing that button
        // asks again.
        dialog.findViewById(R.id.negativeButton).performClick();
        idle();
        assertNull(player(main));
        View playButton = main.findViewById(R.id.ib_play);
        assertEquals(View.VISIBLE, playButton.getVisibility());

        playButton.performClick();
        dialog = (SettingDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.positiveButton).performClick();
        waitPlaying(main, "http://v.example/a1");
    }

    @Test
    public void yiPlayerActivityPlaysTheSourceUrlsItIsGiven() throws Exception {
        AppTests.resetSingletons();
        AppTests.setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        // PlayDataType 0 plays the given source_url array, starting with its first url.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YiPlayerActivity.class)
                .putExtra("PlayDataType", 0)
                .putExtra("source_url", new String[]{"http://v.example/s1", "http://v.example/s2"});
        YiPlayerActivity activity = Robolectric.buildActivity(YiPlayerActivity.class, intent).setup().get();
        waitPlaying(activity, "http://v.example/s1");
    }
}
