/*
 * Stand-in for the client library of the device's image-cache service (SICS): one client's cache
 * of images, each a file in the cache folder.
 */
package com.amazon.sics;

import java.util.Collection;

public interface ISicsCache {
    /** The id of the image stored in the file at path, or null when the cache does not know it. */
    IFileIdentifier getImageId(String path);

    ISicsImage getImage(IFileIdentifier id);

    Collection<? extends ISicsImage> getImages();

    /** Requests the state for the image; NotLoaded unloads it and removes its file. */
    void loadImage(IFileIdentifier id, SicsImageState state);
}
