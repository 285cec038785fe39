// Stand-in for the Athena Sly event-bus marker (not available): an event posted on the bus.
package tv.athena.core.sly

interface SlyMessage
