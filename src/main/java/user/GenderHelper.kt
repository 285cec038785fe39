package user

/** The logged-in user's gender, as some callers name it. */
typealias GenderHelper = gender.GenderHelper
