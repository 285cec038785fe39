/*
 * Declares an empty final class with no members or behaviour.
 */
package com.dorvarex.girgir.mediaservice;

public final class MediaServiceEntry {
}
