package app.markers.g;

/**
 * This class doesn't have any fields or methods.
 */
public final class EmptyMarkerG {
}
