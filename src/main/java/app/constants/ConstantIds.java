/*
 * Fixed numeric ids; primaryId holds the same boxed value as baseId.
 */
package app.constants;

public final class ConstantIds {

    public static final Long baseId = 1057856037L;
    public static final Long altId = 1169838538L;
    public static final Long primaryId = baseId;
}
