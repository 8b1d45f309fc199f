/*
 * Stand-in for the device's audio/video settings service ("amazon_audio_video"): the HDMI output
 * mode and the Dolby audio output. A new resolution is applied pending, then committed or
 * reverted; the registered listener is called back on the main thread.
 */
package com.amazon.device.settings;

import android.os.Handler;
import android.os.Looper;

import com.amazon.device.settings.hdmi.HDMIResolutionMap;
import com.amazon.device.settings.hdmi.ResolutionInfoStruct;

public class DeviceAudioVideoSettingsManager {
    public enum AudioOutputDevice {
        TOSLINK,
        HDMI,
        Auto_HDMI,
        None
    }

    public interface OnHDMIResolutionEventListener {
        void onListenerRegistered();

        void onResolutionApplicationError(String reason);

        void onResolutionApplicationSuccess();
    }

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private AudioOutputDevice mDolbyDevice = AudioOutputDevice.Auto_HDMI;
    private int mCommitted = HDMIResolutionMap.giveTriggerIdForSupportedResolution(
            HDMIResolutionMap.SupportedResolutionsEnum.Resolution_Auto);
    private Integer mPending;
    private OnHDMIResolutionEventListener mListener;

    public synchronized AudioOutputDevice getDolbyDevice() {
        return mDolbyDevice;
    }

    public synchronized void setDolby(AudioOutputDevice device) {
        mDolbyDevice = device;
    }

    public synchronized ResolutionInfoStruct getCommittedResolution() {
        return new ResolutionInfoStruct(mCommitted);
    }

    public synchronized void registerHDMIResolutionEventListener(final OnHDMIResolutionEventListener listener) {
        mListener = listener;
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onListenerRegistered();
            }
        });
    }

    public synchronized void deregisterHDMIResolutionEventListener() {
        mListener = null;
    }

    /** Switches the output to the mode with the trigger id, pending until it is committed. */
    public synchronized void applyNewResolutionAsync(int triggerId) {
        final OnHDMIResolutionEventListener listener = mListener;
        final boolean known = HDMIResolutionMap.giveResolutionEnum(triggerId) != null;
        if (known) {
            mPending = triggerId;
        }
        if (listener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (known) {
                        listener.onResolutionApplicationSuccess();
                    } else {
                        listener.onResolutionApplicationError("Unsupported resolution");
                    }
                }
            });
        }
    }

    public synchronized void commitUncommittedResolution() {
        if (mPending != null) {
            mCommitted = mPending;
            mPending = null;
        }
    }

    public synchronized void revertUncommittedResolution() {
        mPending = null;
    }
}
