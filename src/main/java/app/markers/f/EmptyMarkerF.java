package app.markers.f;

/**
 * This class doesn't have any fields or methods.
 */
public final class EmptyMarkerF {
}
