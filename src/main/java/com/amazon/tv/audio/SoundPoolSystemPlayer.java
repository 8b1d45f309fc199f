package com.amazon.tv.audio;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays short system sounds through one SoundPool. Resource ids are mapped to sample ids: a
 * negative value means the load is still pending, a positive value means the sample is ready, and
 * an absent key means the sound was never requested.
 */
public class SoundPoolSystemPlayer {
    private static final String TAG = "SoundPoolSystemPlayer";

    private static final int AUDIO_MAX_CHANNELS = 2;
    private static final int AUDIO_PRIORITY = 255;

    private final Context mContext;
    private final ConcurrentHashMap<Integer, Integer> mSoundsLoaded;

    private volatile SoundPool mSoundPool = null;

    /**
     * Instantiate a SoundPoolSystemPlayer
     *
     * @param context
     *            The context for playing sounds.
     */
    public SoundPoolSystemPlayer(Context context) {
        mContext = context;
        mSoundsLoaded = new ConcurrentHashMap<Integer, Integer>();
        setup();
    }

    // Setup the SoundPool and pre-load the system sounds used by this app
    private void setup() {
        // setup the soundpool
        mSoundPool = new SoundPool(AUDIO_MAX_CHANNELS, AudioManager.STREAM_ALARM, 0);

        mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // A pending load is stored as the negated sample id; store the positive id once
                // the sample has finished loading.
                for (Map.Entry<Integer, Integer> entry : mSoundsLoaded.entrySet()) {
                    // The pending entry is matched by its negated sample id. The load status is
                    // not checked, so the entry becomes positive even if the load failed.
                    if (entry.getValue() == -sampleId) {
                        entry.setValue(sampleId);
                    }
                }
            }
        });

        final int[] sounds = {SoundIdUtils.getVoiceSearchOnId(),
                              SoundIdUtils.getNavSelectSoundId(),
                              SoundIdUtils.getBackNavSoundId(),
                              SoundIdUtils.getVoiceSearchOffId(),
                              SoundIdUtils.getVoiceSearchResultsDeliveredId(),
                              SoundIdUtils.getSystemErrorId()
                             };

        // Preload audio clips asynchronously
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // This shares the player's lock with cleanup, so preloading cannot interleave with
                // release. The null check covers cleanup having run before the task started.
                synchronized (SoundPoolSystemPlayer.this) {
                    if (mSoundPool != null) {
                        for (int soundId : sounds) {
                            try {
                                loadSoundResource(soundId);
                            } catch (FileNotFoundException e) {
                                Log.e(TAG, "Unable to preload sound: ", e);
                            } catch (Resources.NotFoundException e) {
                                Log.e(TAG, "Unable to preload sound: ", e);
                            }
                        }
                    }
                    return null;
                }
            }
        }.execute();
    }

    /**
     * Cleanup this SoundPool player. This will release the resources used by the underlying
     * SoundPool instance.
     */
    public synchronized void cleanup() {
        if (mSoundPool != null) {
            // unload every loaded sample
            for (int soundId : mSoundsLoaded.values()) {
                mSoundPool.unload(soundId);
            }
            mSoundsLoaded.clear();

            // cleanup the soundpool and set it to null
            mSoundPool.release();
            // After release, playShortResource returns true and loads nothing.
            mSoundPool = null;
        }
    }

    /**
     * Plays a sound effect from system resources. If the sound has not completed loading, it is
     * not played. If the sound effect has not previously been loaded and is not currently
     * loading, this method will start loading it and return immediately.
     *
     * @param soundResourceId
     *            The id of the sound resource to play.
     * @param frequencyMultiple
     *            The playback rate of the sound being played.
     * @param leftAndRightVolume
     *            The volume of the sound being played for both left and right.
     * @return True if the sound effect was started or the player has been released, false if the
     *         sound is not loaded yet or could not be played.
     */
    public boolean playShortResource(int soundResourceId,
                                     float frequencyMultiple,
                                     float leftAndRightVolume) {
        boolean loaded = false;
        if (mSoundPool == null) {
            // Don't play sounds if the player has been released.
            loaded = true;
        } else {
            final Integer soundPoolSoundId = mSoundsLoaded.get(soundResourceId);

            // soundPoolSoundId will be a positive id if the sound is ready to play
            // soundPoolSoundId will be NULL if this soundResourceId was never requested, or a
            // negative id if it is mapped to a load request that has not yet completed
            if (soundPoolSoundId != null && soundPoolSoundId >= 0) {
                // sound effect is already loaded. Play it!
                int streamId = mSoundPool.play(soundPoolSoundId, leftAndRightVolume,
                                               leftAndRightVolume, AUDIO_PRIORITY, 0,
                                               frequencyMultiple);
                // SoundPool.play returns 0 when the stream could not start, so the method then
                // reports false.
                if (streamId != 0) {
                    loaded = true;
                }
            } else if (soundPoolSoundId == null) {
                // this soundResourceId has not been loaded yet
                try {
                    // The first request for a sound only starts loading it, so this call returns
                    // false and plays nothing.
                    loadSoundResource(soundResourceId);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "Unable to load sound: ", e);
                } catch (Resources.NotFoundException e) {
                    Log.e(TAG, "Unable to load sound: ", e);
                }
            }
        }
        return loaded;
    }

    // Sets up a load request for the SoundPool and puts it in our mSoundsLoaded map to prevent loading
    // a sound more than once.
    private void loadSoundResource(int soundResourceId)
            throws Resources.NotFoundException, FileNotFoundException {
        if (!mSoundsLoaded.containsKey(soundResourceId)) {
            int loadingId = mSoundPool.load(mContext, soundResourceId, 1);
            // Put the pending soundResourceId into the map
            // NB: A negative soundPoolId value indicates we're waiting on an OnLoadCompleteListener callback
            mSoundsLoaded.put(soundResourceId, -loadingId);
        }
    }
}
