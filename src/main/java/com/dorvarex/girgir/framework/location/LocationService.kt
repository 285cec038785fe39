package com.dorvarex.girgir.framework.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationManager
import tv.athena.util.AppRuntime
import java.util.Locale

/** The device's country and last known position, as the login reports them. */
class LocationService private constructor(private val context: Context) {

    class Address(
        val countryCode: String,
        val province: String,
        val city: String,
        val latitude: Double,
        val longitude: Double
    )

    /** The country of the device's locale. */
    fun getCountry(): String = Locale.getDefault().country

    /** The last position any provider knows, or null without one (or without the permission). */
    @SuppressLint("MissingPermission")
    fun getAddress(): Address? {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val location = try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        } ?: return null
        return Address(getCountry(), "", "", location.latitude, location.longitude)
    }

    companion object {
        @JvmStatic
        val instance: LocationService? by lazy { LocationService(AppRuntime.getAppContext()) }
    }
}
