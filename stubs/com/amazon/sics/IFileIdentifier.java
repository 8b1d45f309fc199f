/*
 * Stand-in for the client library of the device's image-cache service (SICS), which this host
 * lacks: the id of one cached image.
 */
package com.amazon.sics;

public interface IFileIdentifier {
}
