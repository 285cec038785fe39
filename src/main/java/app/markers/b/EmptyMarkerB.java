package app.markers.b;

/**
 * This class doesn't have any fields or methods.
 */
public final class EmptyMarkerB {
}
