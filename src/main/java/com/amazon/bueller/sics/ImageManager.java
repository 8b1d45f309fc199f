package com.amazon.bueller.sics;

import com.amazon.bueller.launcher.util.ServiceRequestPriority;
import com.amazon.sics.IFileIdentifier;
import com.amazon.sics.ISicsCache;
import com.amazon.sics.ISicsImage;
import com.amazon.sics.SicsImageState;

import java.util.ArrayList;
import java.util.List;

/**
 * One client's access to its SICS image cache. Load requests made between startTransaction and
 * commitTransaction are sent together at the commit.
 */
public class ImageManager {
    private final ISicsCache mCache;
    private final String mCacheDir;
    private final List<Object[]> mPending = new ArrayList<Object[]>();
    private String mTransaction;

    public ImageManager(ISicsCache cache, String cacheDir) {
        mCache = cache;
        mCacheDir = cacheDir;
    }

    public ISicsCache getSicsCache() {
        return mCache;
    }

    /** The folder that holds the cache's files. */
    public String getCacheDir() {
        return mCacheDir;
    }

    public synchronized void startTransaction(String name) {
        mTransaction = name;
    }

    public synchronized void commitTransaction() {
        for (Object[] request : mPending) {
            mCache.loadImage((IFileIdentifier) request[0], (SicsImageState) request[1]);
        }
        mPending.clear();
        mTransaction = null;
    }

    /** The id of the image downloaded to path, or null for a file the cache does not know. */
    public IFileIdentifier getImageIdFromDownloadPath(String path) {
        return mCache.getImageId(path);
    }

    public ISicsImage getSicsImage(IFileIdentifier id) {
        return mCache.getImage(id);
    }

    /** Requests the state for the image; NotLoaded unloads it. */
    public synchronized void loadImage(IFileIdentifier id, SicsImageState state, ServiceRequestPriority priority) {
        if (mTransaction != null) {
            mPending.add(new Object[] { id, state });
        } else {
            mCache.loadImage(id, state);
        }
    }
}
