/*
 * Checks, under Robolectric, that the sound player singleton plays, pauses, resumes and stops
 * clips by path: a bundled asset, a file written to external storage, and a missing asset. Each
 * test starts the app through TestApp first. Before each test, every clip is given a length of one
 * second, so runFor can move the main looper past a clip's end.
 */
package com.zenbevel.EndlessAlphabet;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class EndlessNumbersSoundPlayerTest {
    private static final String CLIP = "sounds/tap.ogg";

    /**
     * Fetched when the test object is built, before the app starts; each test calls TestApp.start
     * before using it.
     */
    private final EndlessNumbersSoundPlayer sounds = EndlessNumbersSoundPlayer.getInstance();

    @Before
    public void clipsLastOneSecond() {
        // Every media player made after this reports a 1000 ms clip, so a 1500 ms wait passes the
        // end of a non-looping clip.
        TestApp.clipsLast(1000);
    }

    private static void runFor(int millis) {
        // Runs whatever is due on the paused main looper within that span, such as a playing clip
        // reaching its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesAndStopsAClip() {
        TestApp.start();
        sounds.play(CLIP, 1.0f, false);
        assertTrue(sounds.isPlaying(CLIP));

        sounds.pause(CLIP);
        assertFalse(sounds.isPlaying(CLIP));
        sounds.resume(CLIP);
        assertTrue(sounds.isPlaying(CLIP));

        sounds.stop(CLIP);
        assertFalse(sounds.isPlaying(CLIP));
        // Resume after stop must not restart the clip, unlike resume after pause.
        sounds.resume(CLIP);
        assertFalse(sounds.isPlaying(CLIP));
    }

    @Test
    public void playsADownloadedClip() throws Exception {
        Activity activity = TestApp.start();
        File clip = new File(activity.getExternalFilesDir(null), "pack1/sounds/one.ogg");
        clip.getParentFile().mkdirs();
        // The file is empty; its length comes from the shadow's 1000 ms provider, not from its
        // contents.
        new FileOutputStream(clip).close();

        sounds.playFromBeginning(clip.getAbsolutePath(), 0.5f, false);
        assertTrue(sounds.isPlaying(clip.getAbsolutePath()));
    }

    @Test
    public void aClipThatEndsIsUnloadedUnlessItLoops() {
        TestApp.start();
        sounds.play(CLIP, 1.0f, false);
        // A second key, differing only by its suffix, is tracked apart from CLIP and plays at the
        // same time, looping.
        sounds.play(CLIP + "?loop", 1.0f, true);

        // 1500 ms passes the 1000 ms length: the one-shot clip is no longer reported playing,
        // while the looping one still is.
        runFor(1500);
        assertFalse(sounds.isPlaying(CLIP));
        assertTrue(sounds.isPlaying(CLIP + "?loop"));

        sounds.playFromBeginning(CLIP, 1.0f, false);
        assertTrue(sounds.isPlaying(CLIP));

        sounds.stopAll();
        assertFalse(sounds.isPlaying(CLIP));
        assertFalse(sounds.isPlaying(CLIP + "?loop"));
    }

    @Test
    public void aMissingClipPlaysNothing() {
        TestApp.start();
        // A missing asset must not throw, and must not be reported as playing.
        sounds.play("sounds/missing.ogg", 1.0f, false);
        assertFalse(sounds.isPlaying("sounds/missing.ogg"));
    }
}
