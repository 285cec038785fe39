package com.norvino.lifecycle

/** The service the match music keeps while it is open. */
class LikeService
