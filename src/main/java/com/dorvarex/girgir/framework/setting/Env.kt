package com.dorvarex.girgir.framework.setting

/** The server environment the app talks to. */
enum class Env {
    TEST,
    DEV,
    PRODUCT,
}
