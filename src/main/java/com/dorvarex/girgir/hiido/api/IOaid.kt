package com.dorvarex.girgir.hiido.api

/** The device's advertising id (OAID). */
interface IOaid {
    /** Waits for the id; null when the device gives none. */
    suspend fun getOaidSuspend(): String?
}
