/*
 * Declares an empty final utility class that has no members.
 */
package com.dorvarex.girgir.ad;

public final class AdUtils {

}
