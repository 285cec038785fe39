package app.markers.a;

/**
 * This class doesn't have any fields or methods.
 */
public final class EmptyMarkerA {
}
