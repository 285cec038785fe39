package com.dorvarex.girgir.framework.kt

/** Two values carried together. */
data class DataPair<A, B>(val first: A, val second: B)
