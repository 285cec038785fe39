package app.markers.h;

/**
 * This class doesn't have any fields or methods.
 */
public final class EmptyMarkerH {
}
