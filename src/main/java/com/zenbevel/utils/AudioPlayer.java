/*
 * Wraps one Android MediaPlayer per sound so that native code can play, pause, seek, loop and
 * release it, and is told when playback completes through two native callbacks. The player is
 * created lazily by _preparePlayer, either from the app's packaged assets or, for paths starting
 * with "/", from a file on disk. Playback and player changes are queued through Dispatch.runBlock
 * with argument 5, while the getters read _mediaPlayer directly. A handle ID of -1 means that
 * callback is not registered.
 */
package com.zenbevel.utils;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.zenbevel.EndlessAlphabet.MainActivity;

import java.io.IOException;

public class AudioPlayer {
    private String _soundId;
    private String _audioFile;
    private MediaPlayer _mediaPlayer = null;
    private int _numberOfLoops;
    private float _time, _volume;

    /**
     * Handle IDs passed back to native code when playback completes; -1 turns the matching
     * callback off.
     */
    int m_playerFinishedHandleID = -1;
    int m_playerCompletionID = -1;

    /**
     * Only stores the settings; no MediaPlayer exists until the first play or playAtTime block
     * runs.
     */
    AudioPlayer(String soundId, String audioFile) {
        _soundId = soundId;
        _audioFile = audioFile;
        _numberOfLoops = 0;
        _time = 0.0f;
        _volume = 1.0f;
    }

    static AudioPlayer createInstance(String soundId, String audioFile) {
        return new AudioPlayer(soundId, audioFile);
    }

    /**
     * Does nothing if a player already exists. If the data source fails, or any later setup step
     * throws, the player is released and the field is left null, so the calling block skips
     * playback.
     */
    private void _preparePlayer() {
        if (_mediaPlayer == null) {
            AssetManager assets = MainActivity.getInstance().getAssets();
            // Absolute paths are files on disk, everything else is read from the assets
            boolean externalFile = _audioFile.startsWith("/");

            MediaPlayer player = new MediaPlayer();
            try
            {
                if (externalFile == false) {
                    // The descriptor points into the packaged asset file, so the start offset and
                    // length select just this sound; it is closed once setDataSource has been
                    // called.
                    AssetFileDescriptor sound = assets.openFd(_audioFile);
                    if (sound != null) {
                        try {
                            player.setDataSource(sound.getFileDescriptor(), sound.getStartOffset(), sound.getLength());
                        } finally {
                            sound.close();
                        }
                    }
                }
                else{
                    player.setDataSource(_audioFile);
                }
            }
            catch (IOException e)
            {
                _mediaPlayer = null;
                player.release();
                player = null;
                e.printStackTrace();
            }

            // After an IOException, player was set to null above, so this stores null.
            _mediaPlayer = player;
        }

        if (_mediaPlayer != null)
        {
            try {
                _mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (m_playerCompletionID != -1) {
                            playerCompletionHandler(m_playerCompletionID);
                        }
                        if (m_playerFinishedHandleID != -1) {
                            playerFinishedHandler(m_playerFinishedHandleID);
                        }
                    }
                });
                _mediaPlayer.setVolume(_volume, _volume);
                // Any nonzero loop count turns on endless looping; for example, both 3 and -1
                // loop, and only 0 plays once.
                _mediaPlayer.setLooping(_numberOfLoops != 0);
                _mediaPlayer.prepare();
            } catch (Exception e) {
                _mediaPlayer.release();
                _mediaPlayer = null;
            }
        }
    }

    /**
     * The fields are stored first so that a player prepared later picks them up; the block then
     * applies the captured arguments again in case the player already existed.
     */
    void play(final int numberOfLoops, final float volume) {
        _numberOfLoops = numberOfLoops;
        _volume = volume;

        Dispatch.getInstance().runBlock(new Dispatch.Runnable() {
            @Override
            public void run() {
                if (_mediaPlayer == null) {
                    _preparePlayer();
                }

                if (_mediaPlayer != null) {
                    _mediaPlayer.setLooping(numberOfLoops != 0);
                    _mediaPlayer.setVolume(volume, volume);
                    _mediaPlayer.start();
                }
            }
        }, 5);
    }

    void playAtTime(final float time) {
        Dispatch.getInstance().runBlock(new Dispatch.Runnable() {
            @Override
            public void run() {
                if (_mediaPlayer == null) {
                    _preparePlayer();
                }

                if (_mediaPlayer != null) {
                    // Seconds are converted to milliseconds; for example, 1.5 becomes 1500, and
                    // fractions below 1 ms are truncated.
                    _mediaPlayer.seekTo((int) (time * 1000.0f));
                    _mediaPlayer.setLooping(_numberOfLoops != 0);
                    _mediaPlayer.setVolume(_volume, _volume);
                    _mediaPlayer.start();
                }
            }
        }, 5);
    }


    void pause() {
        Dispatch.getInstance().runBlock(new Dispatch.Runnable() {
            @Override
            public void run() {
                if (_mediaPlayer != null) {
                    _mediaPlayer.pause();
                }
            }
        }, 5);
    }

    /**
     * Stopping is done by pausing and rewinding to 0, so the player stays prepared and a later
     * play can start it without preparing again.
     */
    void stop() {
        Dispatch.getInstance().runBlock(new Dispatch.Runnable() {
            @Override
            public void run() {
                if (_mediaPlayer != null) {
                    _mediaPlayer.pause();
                    _mediaPlayer.seekTo(0);
                }
            }
        }, 5);
    }

    void release() {
        // The IDs are cleared at once so that a completion firing before the queued block runs
        // reaches no native handler.
        m_playerCompletionID = -1;
        m_playerFinishedHandleID = -1;
        // The field is cleared in the queued block, after any play queued before it has run, so
        // that block's player is torn down too; later calls on this instance prepare a fresh one.
        Dispatch.getInstance().runBlock(new Dispatch.Runnable() {
            @Override
            public void run() {
                MediaPlayer mpCopy = _mediaPlayer;
                _mediaPlayer = null;
                if (mpCopy != null) {
                    mpCopy.setOnCompletionListener(null);
                    mpCopy.stop();
                    mpCopy.release();
                }
            }
        }, 5);
    }

    /**
     * Reads the field without queuing, so the result can reflect the state before pending blocks
     * have run.
     */
    boolean getIsPlaying() {
        if (_mediaPlayer != null) {
            return _mediaPlayer.isPlaying();
        }
        else
        {
            return false;
        }
    }

    /**
     * MediaPlayer reports milliseconds; for example, 2500 becomes 2.5 seconds. Returns 0 when
     * there is no player.
     */
    float getDuration() {
        if (_mediaPlayer != null) {
            return _mediaPlayer.getDuration() / 1000.0f;
        }
        else
        {
            return 0.0f;
        }
    }

    void setVolume(final float volume) {
        _volume = volume;
        Dispatch.getInstance().runBlock(new Dispatch.Runnable() {
            @Override
            public void run() {
                if (_mediaPlayer != null) {
                    _mediaPlayer.setVolume(volume, volume);
                }
            }
        }, 5);
    }

    void setCurrentTime(final float currentTime) {
        Dispatch.getInstance().runBlock(new Dispatch.Runnable() {
            @Override
            public void run() {
                if (_mediaPlayer != null) {
                    _mediaPlayer.seekTo((int) (currentTime * 1000.0f));
                }
            }
        }, 5);
    }

    float getCurrentTime()
    {
        // The field is read once, so the null check and the call use the same reference.
        MediaPlayer player = _mediaPlayer;
        if (player == null) {
            return 0.0f;
        }
        return player.getCurrentPosition() / 1000.0f;
    }

    /**
     * The block reads the field rather than the argument, so it applies the most recent value
     * stored when it runs.
     */
    void setNumberOfLoops(final int numberOfLoops) {
        _numberOfLoops = numberOfLoops;
        Dispatch.getInstance().runBlock(new Dispatch.Runnable() {
            @Override
            public void run() {
                if (_mediaPlayer != null) {
                    _mediaPlayer.setLooping(_numberOfLoops != 0);
                }
            }
        }, 5);
    }

    void setPlayerFinishedHandleID(int ID)
    {
        m_playerFinishedHandleID = ID;
    }

    void setPlayerCompletionID(int ID)
    {
        m_playerCompletionID = ID;
    }

    /**
     * Implemented in native code and called from the completion listener, the completion handler
     * first, then the finished handler.
     */
    native void playerFinishedHandler(int handleID);
    native void playerCompletionHandler(int handleID);
}
