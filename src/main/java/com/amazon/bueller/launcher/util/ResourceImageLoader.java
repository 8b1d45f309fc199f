/*
 * Copies drawable resources into image files under a static_assets folder in the app cache
 * directory, so they can be referenced by path. A caller first registers a key with a resource id,
 * then calls load with that key, which also serves as the output file path. The first load for a
 * key queues one background copy; later loads made before it finishes join the same callback set.
 * When the copy completes, the image is marked ready and every waiting callback receives the key.
 * Registration state and pending requests live in two plain maps used by load and by
 * onPostExecute, which AsyncTask runs on the main thread.
 */
package com.amazon.bueller.launcher.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This loader acts as intermediary between users and resource images. Resource images are
 * copied to local files so that they can be referenced by path. There are specific steps
 * that must be followed when using this loader.
 * 
 * steps for this loader: - register image and associate with a path/place it can be retrieved -
 * finish loading image
 */
public class ResourceImageLoader {

    private static final String TAG = ResourceImageLoader.class.getSimpleName();
    public static enum State {
        UNREGISTERED, REGISTERED, READY;
    }

    public interface Callback {
        void onResourceImageLoaded(String path);
    }

    private static ResourceImageLoader sInstance;
    private final Map<String, ResourceImageData> mRegisteredImages;
    private final Map<String, Set<Callback>> mRequests;
    private final Context mContext;
    private final ThreadPoolExecutor mExecutor;
    private final String mResourceImageDir;

    private ResourceImageLoader(Context context) {
        mRegisteredImages = new HashMap<String, ResourceImageData>();
        mRequests = new HashMap<String, Set<Callback>>();
        mContext = context;

        // local cache directory for copied resource images
        mResourceImageDir = new File(mContext.getCacheDir(), "static_assets").getPath();

        // Core size 0, maximum 1 and an unbounded queue mean copies run one at a time on a single
        // worker, which exits after one idle second.
        mExecutor = new ThreadPoolExecutor(0, 1, 1l, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(
                        ResourceImageLoader.class.getSimpleName()));
    }

    public static ResourceImageLoader getInstance(Context context) {
        if (sInstance == null) {
            // Built from the application context, so any Context passed after the first call is
            // ignored.
            sInstance = new ResourceImageLoader(context.getApplicationContext());
        }

        return sInstance;
    }

    private String getResourceImageDir() {
        return mResourceImageDir;
    }

    public String getPath(String key) {
        // For example, the key icon.png gives <cacheDir>/static_assets/icon.png.
        return mResourceImageDir + File.separator + key;
    }

    public boolean isResourceImage(String path) {
        // A plain prefix test on the folder path: any string under it matches, whether or not the
        // file exists.
        return path.startsWith(mResourceImageDir);
    }

    public void register(String key, int resourceId) {
        ResourceImageData previouslyRegisteredResourceImage = mRegisteredImages.get(key);
        // Re-registering with the same id replaces the entry with a fresh unready one, which sends
        // a READY key back to REGISTERED. A different id is only logged, and the first
        // registration is kept.
        if (previouslyRegisteredResourceImage != null
                && previouslyRegisteredResourceImage.resourceId != resourceId) {
            Log.e(TAG, "Invalid ResourceImageLoader.register() call."); // likely fatal bug
        } else {
            mRegisteredImages.put(key, new ResourceImageData(resourceId));
        }
    }

    public State getImageState(String key) {
        ResourceImageData data = mRegisteredImages.get(key);

        return (data != null) ? (data.ready ? State.READY : State.REGISTERED)
                : State.UNREGISTERED;
    }

    public void load(String key, Callback callback) {
        State state = getImageState(key);
        // Callers must register a key before loading it, or this throws.
        if (state == State.UNREGISTERED) {
            throw new RuntimeException("Bad request to ResourceImageLoader.load()");
        } else if (state == State.REGISTERED) {
            Set<Callback> callbacks = mRequests.get(key);
            // An existing set means a copy is already queued for this key, so the callback simply
            // waits on it; only the first request starts a task.
            if (callbacks != null) {
                callbacks.add(callback);
            } else {
                Set<Callback> newCallbacks = new HashSet<Callback>();
                newCallbacks.add(callback);
                mRequests.put(key, newCallbacks);
                new CopyResourceImageTask(key, mRegisteredImages.get(key).resourceId)
                        .executeOnExecutor(mExecutor);
            }
        } else {
            // The image is already copied, so the callback fires synchronously before load
            // returns.
            callback.onResourceImageLoaded(key);
        }
    }

    private static class ResourceImageData {
        public boolean ready;
        public int resourceId;

        public ResourceImageData(int resId) {
            ready = false;
            resourceId = resId;
        }
    }

    private class CopyResourceImageTask extends AsyncTask<Void, Void, Void> {

        private final String mPath;
        private final int mResourceId;

        public CopyResourceImageTask(final String path, final int resourceId) {
            mPath = path;
            mResourceId = resourceId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // make any necessary directories
            new File(getResourceImageDir()).mkdir();

            Resources res = mContext.getResources();

            try {
                //  decode the drawable into a bitmap
                Bitmap icon = BitmapFactory.decodeResource(res, mResourceId);

                // A null decode writes no file, but onPostExecute still marks the key ready.
                if (icon != null) {
                    // save bitmap to local memory
                    OutputStream fOut = new BufferedOutputStream(
                            new FileOutputStream(mPath));
                    String fileSuffix = getFileSuffix(mPath);
                    // The suffix match is case-sensitive. For example, a.JPG yields JPG and is
                    // saved as PNG; only lowercase jpg or jpeg select JPEG.
                    icon.compress((fileSuffix.equals("jpg") || fileSuffix.equals("jpeg")) ?
                            Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.close();
                }
            } catch (IOException e) {
                // An IOException, such as the output file failing to open, is only logged; the
                // task still completes and marks the key ready.
                Log.e(TAG, "Failed to copy resource image.");
            }

            return null;
        }

        private String getFileSuffix(String path) {
            int index = path.lastIndexOf(".");
            // A path with no dot gives an empty suffix, which falls through to PNG.
            return index == -1 ? "" : path.substring(index + 1);
        }

        @Override
        protected void onPostExecute(Void result) {
            // image ready to be used
            mRegisteredImages.get(mPath).ready = true;
            // Removing the set lets a later load see READY and answer at once instead of joining a
            // finished set.
            Set<Callback> callbacks = mRequests.remove(mPath);
            for (Callback callback : callbacks) {
                callback.onResourceImageLoaded(mPath);
            }
        }
    }

}
