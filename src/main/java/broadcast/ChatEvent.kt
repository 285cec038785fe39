/*
 * Gives event.ChatEvent a second name in the broadcast package.
 */
package broadcast

typealias ChatEvent = event.ChatEvent
