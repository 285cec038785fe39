/*
 * Lets code in userevent use event.UserInfoUpdateEvent under this name.
 */
package userevent

typealias UserInfoUpdateEvent = event.UserInfoUpdateEvent
