package services

/** The same registry as service.ServiceLocator. */
typealias ServiceLocator = service.ServiceLocator
