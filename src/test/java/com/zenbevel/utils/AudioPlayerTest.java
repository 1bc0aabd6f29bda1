/*
 * Checks AudioPlayer, whose calls are carried out on the Dispatch queue rather than at once. After
 * each call, a test therefore drains that queue before it reads the player's state. Before each
 * test, every clip is given a length of two seconds and the app is started. The tests cover play,
 * pause, seek, stop and release; a release that lands while a play is still queued; and which
 * handler IDs the native game hears when a one-shot clip ends.
 */
package com.zenbevel.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenbevel.EndlessAlphabet.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    @Before
    public void clipsLastTwoSeconds() {
        TestApp.clipsLast(2000);
        TestApp.start();
    }

    /**
     * Waits until the player's queue has run all that was given to it, and what that posted in turn.
     */
    private static void drain() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        // The inner block is queued only once the outer one runs, so the latch opens after
        // anything that earlier blocks queued in the meantime.
        Dispatch.getInstance().runBlock(() -> Dispatch.getInstance().runBlock(done::countDown, 5), 5);
        // Waits at most 10 seconds, so a stalled queue fails the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void playsPausesStopsAndSeeks() throws Exception {
        AudioPlayer player = AudioPlayer.createInstance("tap", "sounds/tap.ogg");
        player.play(0, 0.5f);
        drain();
        assertTrue(player.getIsPlaying());
        // The shadow's 2000 ms length is reported in seconds, as 2.0.
        assertEquals(2.0f, player.getDuration(), 0.001f);

        player.pause();
        drain();
        assertFalse(player.getIsPlaying());

        player.playAtTime(1.5f);
        drain();
        assertTrue(player.getIsPlaying());
        // The clock is not advanced, so the position stays at the 1.5 s seek point.
        assertEquals(1.5f, player.getCurrentTime(), 0.001f);

        player.stop();
        drain();
        assertFalse(player.getIsPlaying());
        // Stop resets the position to 0, unlike pause.
        assertEquals(0.0f, player.getCurrentTime(), 0.001f);

        // Seeking works on a stopped player too.
        player.setCurrentTime(0.25f);
        drain();
        assertEquals(0.25f, player.getCurrentTime(), 0.001f);

        player.release();
        drain();
        assertFalse(player.getIsPlaying());
        // After release, the duration reads 0.
        assertEquals(0.0f, player.getDuration(), 0.001f);
    }

    @Test
    public void aPlayStillQueuedWhenReleasedIsReleasedToo() throws Exception {
        final CountDownLatch queueHeld = new CountDownLatch(1);
        // This block holds the queue until the latch opens, so the play and release below are both
        // queued behind it.
        Dispatch.getInstance().runBlock(() -> {
            try {
                queueHeld.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }, 5);
        AudioPlayer player = AudioPlayer.createInstance("tap", "sounds/tap.ogg");
        player.play(0, 1.0f);
        player.release();
        // Frees the queue; the player must end up not playing once both queued calls have run.
        queueHeld.countDown();
        drain();
        assertFalse(player.getIsPlaying());
    }

    @Test
    public void theGameHearsWhenAClipEndsUnlessItLoops() throws Exception {
        AudioPlayer looping = AudioPlayer.createInstance("loop", "sounds/tap.ogg");
        looping.setPlayerCompletionID(3);
        // A first argument of 1 asks for looping and 0 for a single play, as the assertions below
        // show.
        looping.play(1, 1.0f);
        AudioPlayer once = AudioPlayer.createInstance("once", "sounds/tap.ogg");
        once.setPlayerCompletionID(7);
        once.setPlayerFinishedHandleID(8);
        once.play(0, 1.0f);
        drain();

        // Moves the clock 2500 ms, past the end of the 2000 ms clip.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2500));
        drain();

        assertTrue(looping.getIsPlaying());
        assertFalse(once.getIsPlaying());
        List<String> calls = TestApp.nativeCalls();
        // Only the last two native calls are checked: the one-shot player's completion ID 7, then
        // its finished ID 8, in that order.
        assertEquals(List.of("playerCompletionHandler(7)", "playerFinishedHandler(8)"), calls.subList(calls.size() - 2, calls.size()));
    }
}
