/*
 * Holds two Long seed constants; SEED_C_ALIAS points at the same Long object as SEED_A.
 */
package com.dorvarex.girgir.certification;

public final class CertificationConstants {

    public static final Long SEED_A = 1057856037L;

    public static final Long SEED_B = 1169838538L;

    public static final Long SEED_C_ALIAS = SEED_A;
}
