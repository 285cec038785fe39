package com.dorvarex.girgir.event

/** Posted when the logged-in user's profile in UserRepository was replaced. */
class SaveCurrentUserEvent
