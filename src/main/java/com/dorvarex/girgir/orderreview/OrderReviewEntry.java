/*
 * Declares an empty final class with no members or behaviour.
 */
package com.dorvarex.girgir.orderreview;

public final class OrderReviewEntry {
}
