/*
 * Gives event.ChatEvent the name ChatEvent inside package protocol.
 */
package protocol

typealias ChatEvent = event.ChatEvent
