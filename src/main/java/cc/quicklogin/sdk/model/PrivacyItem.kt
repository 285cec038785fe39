package cc.quicklogin.sdk.model

/**
 * One extra privacy agreement shown on the login page (LoginPageConfig.privacyItems).
 */
class PrivacyItem
