package app.markers.i;

/**
 * This class doesn't have any fields or methods.
 */
public final class EmptyMarkerI {
}
