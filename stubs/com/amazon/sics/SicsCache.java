/*
 * Stand-in for the device's image-cache service (SICS): it keeps, per image file, the state the
 * image is in and the state requested for it. A request takes effect at once.
 */
package com.amazon.sics;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class SicsCache implements ISicsCache {
    private final Map<String, Image> mImages = new LinkedHashMap<String, Image>();

    private static class Image implements ISicsImage, IFileIdentifier {
        final File mFile;
        SicsImageState mCurrent;
        SicsImageState mRequested;

        Image(File file, SicsImageState state) {
            mFile = file;
            mCurrent = state;
            mRequested = state;
        }

        @Override
        public SicsImageState getImageState(SicsOperationProgress progress) {
            return progress == SicsOperationProgress.Current ? mCurrent : mRequested;
        }
    }

    /** Adds the image held in file, in the given state. */
    public synchronized IFileIdentifier addImage(File file, SicsImageState state) {
        Image image = new Image(file, state);
        mImages.put(file.getPath(), image);
        return image;
    }

    @Override
    public synchronized IFileIdentifier getImageId(String path) {
        return mImages.get(path);
    }

    @Override
    public synchronized ISicsImage getImage(IFileIdentifier id) {
        return mImages.containsValue(id) ? (Image) id : null;
    }

    @Override
    public synchronized Collection<? extends ISicsImage> getImages() {
        return mImages.values();
    }

    @Override
    public synchronized void loadImage(IFileIdentifier id, SicsImageState state) {
        Image image = (Image) id;
        image.mRequested = state;
        image.mCurrent = state;
        if (state == SicsImageState.NotLoaded) {
            image.mFile.delete();
        }
    }
}
