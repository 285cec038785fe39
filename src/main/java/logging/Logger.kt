package logging

/** The same log as log.Logger. */
typealias Logger = log.Logger
