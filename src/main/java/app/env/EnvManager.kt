package app.env

/** The same environment as env.EnvManager. */
typealias EnvManager = env.EnvManager
