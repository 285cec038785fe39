/*
 * Makes payment.ChatEvent another name for event.ChatEvent, not a separate type.
 */
package payment

typealias ChatEvent = event.ChatEvent
