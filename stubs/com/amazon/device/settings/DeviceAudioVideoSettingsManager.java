/*
 * Stand-in for the device's audio/video settings service ("amazon_audio_video"): the HDMI output
 * mode and the Dolby audio output. A new resolution is applied pending, then committed or
 * reverted; the registered listener is called back on the main thread. The connected TV accepts
 * the modes whose ids the global setting hdmi_accepted_modes lists (comma-separated), or every mode
 * when it is unset; the others fail to apply.
 */
package com.amazon.device.settings;

import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.amazon.device.settings.hdmi.HDMIResolutionMap;
import com.amazon.device.settings.hdmi.ResolutionInfoStruct;

import java.util.Arrays;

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
    private final ContentResolver mResolver;
    private AudioOutputDevice mDolbyDevice = AudioOutputDevice.Auto_HDMI;
    private int mCommitted = HDMIResolutionMap.giveTriggerIdForSupportedResolution(
            HDMIResolutionMap.SupportedResolutionsEnum.Resolution_Auto);
    private Integer mPending;
    private OnHDMIResolutionEventListener mListener;

    public DeviceAudioVideoSettingsManager(ContentResolver resolver) {
        mResolver = resolver;
    }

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
        String accepted = Settings.Global.getString(mResolver, "hdmi_accepted_modes");
        final boolean known = HDMIResolutionMap.giveResolutionEnum(triggerId) != null && (accepted == null
                || Arrays.asList(accepted.split(",")).contains(String.valueOf(triggerId)));
        if (known) {
            mPending = triggerId;
        }
        if (listener != null) {
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != mListener) {
                        return; // deregistered meanwhile: the result is not delivered
                    }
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
