// Stand-in for the Athena Sly event-bus annotation (not available): marks a subscriber's event handler.
package tv.athena.annotation

/** A one-argument handler for events of its parameter's class; scheduler 0 runs it on the main thread. */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class MessageBinding(val scheduler: Int = 0)
