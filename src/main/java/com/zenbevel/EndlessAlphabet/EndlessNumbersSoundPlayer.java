/*
 * Maps native clip paths to clip ids from the platform SoundPlayer and forwards playback calls by
 * path. play and playFromBeginning load a clip on first use through loadInternal, which chooses
 * downloaded-file or asset loading and stores the returned id in pathsToClipIds. pause, resume,
 * stop and isPlaying act only on paths already in that map. Non-looping clips unload themselves
 * when playback completes, and stop and stopAll also unload, so a later play loads the clip again.
 * Only log calls that carry an exception reach the Logger, and each public method that does work
 * catches exceptions.
 */
package com.zenbevel.EndlessAlphabet;

import com.zenbevel.psdk.SoundPlayer;
import com.zenbevel.psdk.infrastructure.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class EndlessNumbersSoundPlayer {
    private static EndlessNumbersSoundPlayer instance = new EndlessNumbersSoundPlayer();

    public static EndlessNumbersSoundPlayer getInstance() {
        return instance;
    }

    private static void log(String message, Throwable error) {
        Logger.write(message, error);
    }

    // Messages without an error are not logged.
    private static void log(String message) {
    }

    /**
     * Keyed by the path exactly as passed in, query string included, so "a.ogg?1" and "a.ogg?2"
     * get separate entries and ids although both load the same file.
     */
    private ConcurrentMap<String, String> pathsToClipIds = new ConcurrentHashMap<String, String>();

    private EndlessNumbersSoundPlayer() {

    }

    private String stripQueryStringFromPath(String clipPath) {
        // Cuts at the first "?": "sounds/one.ogg?v=2" becomes "sounds/one.ogg", and a path without
        // "?" is returned unchanged.
        return clipPath.contains("?")
                ? clipPath.substring(0, clipPath.indexOf("?"))
                : clipPath;
    }

    // Clips are loaded lazily when first played.
    public void load(final String clipPath) {
    }

    private void loadInternal(String clipPath) {
        try {
            String clipPathWithoutQuery = stripQueryStringFromPath(clipPath);
            log("loadSoundClip has been called from JNI for clip " + clipPathWithoutQuery + ".");

            String clipId;

            // if it starts with a "/", then it's in an expansion file.
            if (clipPathWithoutQuery.startsWith("/")) {
                log("The clip " + clipPathWithoutQuery + " is in one of the expansion files.");
                clipId = SoundPlayer.getInstance().loadFromDownloadedFile(clipPathWithoutQuery);
            } else {
                log("The clip " + clipPathWithoutQuery + " is bundled with the app's assets.");
                clipId = SoundPlayer.getInstance().loadFromAssets(clipPathWithoutQuery);
            }

            // A null id leaves the map without an entry, so callers treat the clip as absent and
            // skip playback.
            if (clipId == null) {
                log("The clip " + clipPathWithoutQuery + " could not be loaded.");
                return;
            }

            log("The clip " + clipPathWithoutQuery + " was successfully loaded and assigned an internal ID of " + clipId + ".");

            // Stored under the original path, not the stripped one, to match the keys that play
            // and the other methods look up.
            pathsToClipIds.put(clipPath, clipId);
        }
        catch(Exception e) {
            log("loadSoundClip threw an exception.", e);
        }
    }

    public void unload(String clipPath)
    {
        try
        {
            log("unload has been called from JNI for clip " + clipPath + ".");

            String clipId = pathsToClipIds.get(clipPath);

            if(clipId == null) {
                log("Could not find any clip ID for path " + clipPath + "; skipping unloading.");
                return;
            }

            // The map entry is removed only after the platform unload returns, so a throwing
            // unload leaves the id mapped.
            SoundPlayer.getInstance().unload(clipId);

            pathsToClipIds.remove(clipPath);
        }
        catch(Exception e) {
            log("unload threw an exception for clip " + clipPath, e);
        }
    }

    public void unloadAll() {
        try
        {
            log("unloadAll has been called from JNI.");

            SoundPlayer.getInstance().unloadAll();

            // Clears every mapping once the platform has unloaded all clips, keeping the map and
            // the player in step.
            pathsToClipIds.clear();
        }
        catch(Exception e) {
            log("unloadAll threw an exception.", e);
        }
    }

    public void play(final String clipPath, float volume, final boolean loop)
    {
        try {
            log("play has been called from JNI for clip " + clipPath + ". loop:" + loop + ".");

            // A path with no id is loaded here, then the id is read again because loadInternal may
            // have stored nothing.
            if (pathsToClipIds.get(clipPath) == null) {
                loadInternal(clipPath);
            }

            String clipId = pathsToClipIds.get(clipPath);

            if (clipId == null) {
                log("The clip " + clipPath + " had no ID after being loaded; skipping playing.");
                return;
            }

            // loop and clipPath are final so the handler can capture them; a non-looping clip is
            // unloaded on completion, which frees its id and removes the mapping.
            SoundPlayer.getInstance().play(clipId, volume, loop, new SoundPlayer.CompletionHandler() {
                @Override
                public void onClipCompleted() {
                    if(!loop)
                    {
                        log("Automatically unloading clip " + clipPath + " upon completion.");
                        unload(clipPath);
                    }
                }
            });
        }
        catch(Exception e) {
            log("play threw an exception for clip " + clipPath, e);
        }
    }

    public void playFromBeginning(final String clipPath, float volume, final boolean loop) {
        try
        {
            log("playFromBeginning has been called from JNI for clip " + clipPath + ".");

            if(pathsToClipIds.get(clipPath) == null) {
                loadInternal(clipPath);
            }

            String clipId = pathsToClipIds.get(clipPath);

            if(clipId == null) {
                log("The clip " + clipPath + " had no ID after being loaded; skipping playing.");
                return;
            }

            // Same lazy load and auto-unload flow as play, differing only in the SoundPlayer call
            // made.
            SoundPlayer.getInstance().playFromBeginning(clipId, volume, loop, new SoundPlayer.CompletionHandler() {
                @Override
                public void onClipCompleted() {
                    if(!loop)
                    {
                        log("Automatically unloading clip " + clipPath + " upon completion.");
                        unload(clipPath);
                    }
                }
            });
        }
        catch(Exception e) {
            log("playFromBeginning threw an exception for clip " + clipPath, e);
        }
    }

    public boolean isPlaying(String clipPath) {
        try {
            log("isPlaying has been called from JNI for clip " + clipPath + ".");

            String clipId = pathsToClipIds.get(clipPath);

            // A path that was never loaded or has been unloaded reports false without asking
            // SoundPlayer.
            return clipId == null
                    ? false
                    : SoundPlayer.getInstance().isPlaying(clipId);
        }
        catch(Exception e) {
            log("isPlaying threw an exception for clip " + clipPath, e);
            return false;
        }
    }

    public void pause(String clipPath) {
        try
        {
            log("pause has been called from JNI for clip " + clipPath + ".");

            String clipId = pathsToClipIds.get(clipPath);

            if(clipId == null) {
                log("Could not find any clip ID for path " + clipPath + "; skipping pausing.");
                return;
            }

            SoundPlayer.getInstance().pause(clipId);
        }
        catch(Exception e) {
            log("pause threw an exception for clip " + clipPath, e);
        }
    }

    public void resume(String clipPath) {
        try
        {
            log("resume has been called from JNI for clip " + clipPath + ".");

            String clipId = pathsToClipIds.get(clipPath);

            if(clipId == null) {
                log("Could not find any clip ID for path " + clipPath + "; skipping resuming.");
                return;
            }

            SoundPlayer.getInstance().resume(clipId);
        }
        catch(Exception e) {
            log("resume threw an exception for clip " + clipPath, e);
        }
    }

    public void stop(String clipPath) {
        try
        {
            log("stop has been called from JNI for clip " + clipPath + ".");

            String clipId = pathsToClipIds.get(clipPath);

            if(clipId == null) {
                log("Could not find any clip ID for path " + clipPath + "; skipping stopping.");
                return;
            }

            SoundPlayer.getInstance().stop(clipId);

            // Unloading after stop means the next play of this path loads the clip again.
            unload(clipPath);
        }
        catch(Exception e) {
            log("stop threw an exception for clip " + clipPath, e);
        }
    }

    public void stopAll() {
        try
        {
            log("stopAll has been called from JNI.");

            SoundPlayer.getInstance().stopAll();

            // unloadAll empties pathsToClipIds, so every later play reloads its clip.
            unloadAll();
        }
        catch(Exception e) {
            log("stopAll threw an exception.", e);
        }
    }
}
