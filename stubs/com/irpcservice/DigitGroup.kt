// Stand-in for the RPC transport SDK (not available): a broadcast group named by two numbers.
package com.irpcservice

data class DigitGroup(val type: Long, val id: Long)
