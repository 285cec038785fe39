/*
 * Holds four Long seed constants; SEED_C_ALIAS points at the same boxed Long object as SEED_C.
 */
package com.dorvarex.girgir;

public final class HashConstants {

    public static final Long SEED_A = 2147483789L;

    public static final Long SEED_B = 2147483790L;

    public static final Long SEED_C = 1057856037L;

    public static final Long SEED_D = 1169838538L;

    public static final Long SEED_C_ALIAS = SEED_C;

}
