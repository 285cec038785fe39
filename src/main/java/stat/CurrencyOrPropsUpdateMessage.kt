package stat

/** The prepare page's video-permission helper; the page keeps one and calls nothing on it. */
class CurrencyOrPropsUpdateMessage
