package app.markers.e;

/**
 * This class doesn't have any fields or methods.
 */
public final class EmptyMarkerE {
}
