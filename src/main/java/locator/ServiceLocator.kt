package locator

/** The same registry as service.ServiceLocator. */
typealias ServiceLocator = service.ServiceLocator
