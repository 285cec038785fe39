/*
 * Makes ChatEvent in package message the same type as event.ChatEvent.
 */
package message

typealias ChatEvent = event.ChatEvent
