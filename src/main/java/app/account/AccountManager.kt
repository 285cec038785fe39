package app.account

/** The account store under its other name. */
typealias AccountManager = account.AccountManager
