package com.dorvarex.girgir.framework.util

/** Marks a class whose names obfuscation must keep (it is read by reflection or JSON). */
@Retention(AnnotationRetention.BINARY)
annotation class DontProguardClass
