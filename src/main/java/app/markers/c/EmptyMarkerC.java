package app.markers.c;

/**
 * This class doesn't have any fields or methods.
 */
public final class EmptyMarkerC {
}
