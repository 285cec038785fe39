/*
 * Lets code in unicast use event.ChatEvent under this name.
 */
package unicast

typealias ChatEvent = event.ChatEvent
