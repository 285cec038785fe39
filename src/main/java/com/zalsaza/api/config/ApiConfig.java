package com.zalsaza.api.config;

/** Library-wide switches. */
public class ApiConfig {
    /** Whether a loaded group filter asks its query handler for the skills it needs. */
    public static boolean skillQueryEnabled = false;
}
