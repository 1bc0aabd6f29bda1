/*
 * Loads audio clips from the app's assets or from a file path into prepared MediaPlayers, and
 * drives each one later through a numeric string id. Both loaders hand their player to add, and on
 * any failure they log it, release the player and return null. Every other call finds its player
 * through player, which throws for an id that was never issued or has been unloaded. Ids come from
 * an atomic counter and players sit in a concurrent map, so loads on different threads get
 * distinct ids.
 */
package com.zenbevel.psdk;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.zenbevel.psdk.infrastructure.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Plays sound clips, each through a MediaPlayer of its own, under ids that loading hands out.
 */
public class SoundPlayer {

    public interface CompletionHandler {
        public void onClipCompleted();
    }

    private static SoundPlayer instance = new SoundPlayer();

    /**
     * Clip id to its prepared player; an entry leaves only through unload.
     */
    private final Map<String, MediaPlayer> players = new ConcurrentHashMap<String, MediaPlayer>();
    /**
     * Never reset, so an unloaded id is not reused: the first clip gets "1" and the next "2".
     */
    private final AtomicInteger lastClipId = new AtomicInteger();

    public static SoundPlayer getInstance() {
        return instance;
    }

    /**
     * @return the new clip's id, or null if the clip could not be loaded.
     */
    public String loadFromAssets(String path) {
        MediaPlayer player = new MediaPlayer();
        try {
            AssetFileDescriptor clip = PlatformSDK.activity.getAssets().openFd(path);
            try {
                player.setDataSource(clip.getFileDescriptor(), clip.getStartOffset(), clip.getLength());
            }
            finally {
                // Closed once setDataSource has used it, whether or not that call threw.
                clip.close();
            }
            return add(player);
        }
        catch (Exception e) {
            Logger.write("Could not load the clip " + path + " from the assets.", e);
            player.release();
            return null;
        }
    }

    /**
     * @return the new clip's id, or null if the clip could not be loaded.
     */
    public String loadFromDownloadedFile(String absolutePath) {
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(absolutePath);
            return add(player);
        }
        catch (Exception e) {
            Logger.write("Could not load the clip " + absolutePath + ".", e);
            player.release();
            return null;
        }
    }

    /**
     * prepare runs before an id is taken, so a clip that fails to prepare uses up no id and never
     * enters the map.
     */
    private String add(MediaPlayer player) throws Exception {
        player.prepare();
        String clipId = String.valueOf(lastClipId.incrementAndGet());
        players.put(clipId, player);
        return clipId;
    }

    private MediaPlayer player(String clipId) {
        MediaPlayer player = players.get(clipId);
        if (player == null) {
            throw new IllegalArgumentException("No clip is loaded with the id " + clipId + ".");
        }
        return player;
    }

    /**
     * Starts the clip, or continues it from where it was paused.
     */
    public void play(String clipId, float volume, boolean loop, final CompletionHandler handler) {
        MediaPlayer player = player(clipId);
        player.setVolume(volume, volume);
        player.setLooping(loop);
        // Each play sets a new listener, so only the handler from the latest play hears the
        // completion.
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.onClipCompleted();
            }
        });
        player.start();
    }

    public void playFromBeginning(String clipId, float volume, boolean loop, CompletionHandler handler) {
        // Rewinding first makes play's start begin at zero rather than continue from a pause.
        player(clipId).seekTo(0);
        play(clipId, volume, loop, handler);
    }

    public boolean isPlaying(String clipId) {
        return player(clipId).isPlaying();
    }

    public void pause(String clipId) {
        MediaPlayer player = player(clipId);
        if (player.isPlaying()) {
            player.pause();
        }
    }

    public void resume(String clipId) {
        player(clipId).start();
    }

    /**
     * Pauses and rewinds the clip, which stays prepared for a later play.
     */
    public void stop(String clipId) {
        // pause checks isPlaying, so stopping a clip that is not playing only rewinds it.
        pause(clipId);
        player(clipId).seekTo(0);
    }

    public void stopAll() {
        for (String clipId : players.keySet()) {
            stop(clipId);
        }
    }

    public void unload(String clipId) {
        // remove gives null for an unknown id, so unloading twice does nothing, unlike the other
        // calls, which throw.
        MediaPlayer player = players.remove(clipId);
        if (player != null) {
            player.release();
        }
    }

    public void unloadAll() {
        // The concurrent map's key view allows removal while it is walked, so unloading inside
        // this loop does not throw.
        for (String clipId : players.keySet()) {
            unload(clipId);
        }
    }
}
