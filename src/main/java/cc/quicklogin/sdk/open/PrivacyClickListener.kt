package cc.quicklogin.sdk.open

/**
 * Listener for a tap on one of the login page's privacy agreements (LoginPageConfig).
 */
interface PrivacyClickListener
