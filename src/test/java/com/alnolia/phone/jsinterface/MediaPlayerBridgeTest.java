/*
 * Calls the AppPlayer bridge through the shared helpers of YiPlayerFragmentTest, which start the
 * main activity, play an episode list and wait for a given URL to be playing. The tests check both
 * the bridge's synchronous answers and the javascript: callbacks it loads into the page's web
 * views. The JSON passed is written with single quotes, which the JSON parser accepts. Most tests
 * play first and then drive the player with further calls, advancing the looper with idle or
 * idleFor so that posted work and playback progress take effect before each check.
 */
package com.alnolia.phone.jsinterface;

import static com.alnolia.phone.testing.AppTests.idle;
import static com.alnolia.phone.testing.AppTests.idleFor;
import static com.alnolia.phone.testing.AppTests.lastUrl;
import static com.cyvolio.kankan.yiplayer.YiPlayerFragmentTest.DURATION;
import static com.cyvolio.kankan.yiplayer.YiPlayerFragmentTest.LIST;
import static com.cyvolio.kankan.yiplayer.YiPlayerFragmentTest.call;
import static com.cyvolio.kankan.yiplayer.YiPlayerFragmentTest.play;
import static com.cyvolio.kankan.yiplayer.YiPlayerFragmentTest.player;
import static com.cyvolio.kankan.yiplayer.YiPlayerFragmentTest.startMain;
import static com.cyvolio.kankan.yiplayer.YiPlayerFragmentTest.waitPlaying;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import com.alnolia.kkp.R;
import com.alnolia.phone.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** AppPlayer as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerBridgeTest {

    /**
     * The success answer of calls that return no data.
     */
    private static final String OK = "{\"code\":0,\"data\":{}}";
    /**
     * One episode with one part and a single URL at profile 1.
     */
    private static final String ONE = "{'episodes':[{'title':'S','parts':[{'urls':[{'url':'http://v.example/s1','profile':1}]}]}]}";

    /** The last callback the main page got, its first value (a position) as #. */
    private static void assertPage(MainActivity main, String call) {
        // Masks the first number after the opening parenthesis so the check doesn't depend on the
        // playback position: javascript:app.onInfo(1234,701,0) becomes
        // javascript:app.onInfo(#,701,0).
        assertEquals("javascript:" + call, lastUrl(main.getMainWebView()).replaceFirst("\\(\\d+", "(#"));
    }

    @Test
    public void playEpisodeListType1And2PlaysTheListAtTheDefaultProfile() throws Exception {
        // Type 1 starts the list at its first episode, and the first URL to play is a1.
        MainActivity main = play(1, LIST);
        waitPlaying(main, "http://v.example/a1");
        assertEquals(View.VISIBLE, main.findViewById(R.id.fl_fragment_container).getVisibility());

        // Once the default profile is 3, type 2 plays the same list from the a3 URL.
        assertEquals(OK, call(main, "SetDefaultProfile", "{'profile':3}"));
        assertEquals(OK, call(main, "PlayEpisodeList", "{'type':2,'episodeList':" + LIST + "}"));
        waitPlaying(main, "http://v.example/a3");
        idleFor(DURATION); // part b has no profile 3: the nearest plays
        waitPlaying(main, "http://v.example/b1");

        // position picks the episode, which plays from its start
        assertEquals(OK, call(main, "PlayEpisodeList", "{'type':1,'position':1,'episodeList':" + LIST + "}"));
        waitPlaying(main, "http://v.example/c1");
        // Position 1 selects the episode whose URL is c1, and playback starts at 0.
        assertEquals(0, player(main).getCurrentPosition());
    }

    @Test
    public void rejectsCallsThePlayerCannotTake() {
        MainActivity main = startMain();
        // Each call below breaks one rule and answers the error string: list type 3, a callback
        // with parentheses, a retry callback holding a semicolon, profile 0, and SetVisible before
        // anything has played. An unknown method name gets the no-method string instead.
        String error = BridgeUtil.getErrorReturnString();
        assertEquals(error, call(main, "PlayEpisodeList", "{'type':3,'episodeList':" + ONE + "}"));
        assertEquals(error, call(main, "SetListener", "{'webviewid':1,'listener':'onError','callback':'alert(1)'}"));
        assertEquals(error, call(main, "TakeOverMediaControl", "{'retryWebViewId':1,'retryCallback':'a;b()',"
                + "'replayWebViewId':2,'replayCallback':'app.replay'}"));
        assertEquals(error, call(main, "SetDefaultProfile", "{'profile':0}"));
        assertEquals(error, call(main, "SetVisible", "{'visible':0}"));
        assertEquals(BridgeUtil.getNoMethodReturnString(), call(main, "Play", "{}"));
    }

    @Test
    public void listenerCallbacksReachThePage() throws Exception {
        MainActivity main = startMain();
        // The listeners are registered before playback, so onPrepared can be checked once the list
        // starts.
        for (String listener : new String[]{"onPrepared", "onInfo", "onPlayBackBuffering", "onError", "onCompletion"}) {
            assertEquals(OK, call(main, "SetListener", "{'webviewid':1,'listener':'" + listener + "','callback':'app." + listener + "'}"));
        }
        call(main, "PlayEpisodeList", "{'type':2,'episodeList':" + ONE + "}");
        waitPlaying(main, "http://v.example/s1");
        assertPage(main, "app.onPrepared(#)");

        // onStart and onPause are registered only after playback began, and they still fire on the
        // later start and pause.
        call(main, "SetListener", "{'webviewid':1,'listener':'onStart','callback':'app.onStart'}");
        call(main, "SetListener", "{'webviewid':1,'listener':'onPause','callback':'app.onPause'}");
        assertEquals(OK, call(main, "SetPlayer", "{'operate':'pause'}"));
        idle();
        assertFalse(player(main).isPlaying());
        assertPage(main, "app.onPause(#)");
        assertEquals(OK, call(main, "SetPlayer", "{'operate':'start'}"));
        idle();
        assertPage(main, "app.onStart(#)");

        MediaPlayer mp = player(main);
        // Buffering start reaches onInfo as code 701 with extra 0, after the masked position.
        shadowOf(mp).invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        idle();
        assertPage(main, "app.onInfo(#,701,0)");
        // The buffering-update listener is read from the MediaPlayer's own field and called
        // directly with 50.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(mp, "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(mp, 50);
        idle();
        assertPage(main, "app.onPlayBackBuffering(#,50)");

        // Running the clock for the whole DURATION plays the single URL to its end, which fires
        // onCompletion.
        idleFor(DURATION);
        assertPage(main, "app.onCompletion(#)");
        shadowOf(mp).invokeErrorListener(1, -1004);
        idle();
        assertPage(main, "app.onError(#,1,-1004)");

        // a bridge built apart from the shared one answers the same
        MediaPlayerBridge apart = new MediaPlayerBridge(main.getMainWebView(), null);
        assertEquals(OK, apart.CallAndroid("SetListener", "{'webviewid':1,'listener':'onStart','callback':'app.onStart'}"));
    }

    @Test
    public void setPlayerSeekToProgressAndVisibility() throws Exception {
        MainActivity main = play(2, LIST);
        waitPlaying(main, "http://v.example/a1");
        call(main, "SetPlayer", "{'operate':'pause'}");
        // The seek is made while paused; after idle, the reported progress is exactly the
        // requested 4000.
        assertEquals(OK, call(main, "SeekTo", "{'position':4000}"));
        idle();
        assertEquals("{\"code\":0,\"data\":{\"progress\":4000}}", call(main, "GetPlayProgress", "{}"));
        // exit answers OK, yet the start right after it still finds a player that plays.
        assertEquals(OK, call(main, "SetPlayer", "{'operate':'exit'}"));
        call(main, "SetPlayer", "{'operate':'start'}");
        assertTrue(player(main).isPlaying());

        // After stop, player(main) is null and the iv_clear_screen view is visible.
        assertEquals(OK, call(main, "SetPlayer", "{'operate':'stop'}"));
        idle();
        assertNull(player(main));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_clear_screen).getVisibility());

        View container = main.findViewById(R.id.fl_fragment_container);
        // visible 0 makes the container INVISIBLE rather than GONE, and visible 1 shows it again.
        assertEquals(OK, call(main, "SetVisible", "{'visible':0}"));
        idle();
        assertEquals(View.INVISIBLE, container.getVisibility());
        assertEquals(OK, call(main, "SetVisible", "{'visible':1}"));
        idle();
        assertEquals(View.VISIBLE, container.getVisibility());
    }

    @Test
    public void takeOverMediaControlSendsReplayAndRetryToThePage() throws Exception {
        MainActivity main = play(2, ONE);
        waitPlaying(main, "http://v.example/s1");
        // Replay callbacks go to web view 2 and retry callbacks to web view 1; the checks below
        // read them from the detail and main web views.
        assertEquals(OK, call(main, "TakeOverMediaControl", "{'retryWebViewId':1,'retryCallback':'app.retry',"
                + "'replayWebViewId':2,'replayCallback':'app.replay'}"));
        View repeat = main.findViewById(R.id.tv_repeat);

        // After the clip completes, clicking the repeat view runs the replay callback.
        idleFor(DURATION);
        repeat.performClick();
        assertEquals("javascript:app.replay()", lastUrl(main.getDetailWebView()));
        // After an error, the same view runs the retry callback instead, and the player stays
        // stopped.
        shadowOf(player(main)).invokeErrorListener(1, -1004);
        repeat.performClick();
        assertEquals("javascript:app.retry()", lastUrl(main.getMainWebView()));
        assertFalse(player(main).isPlaying());
    }
}
