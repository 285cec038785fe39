// Stand-in for the Hummer IM SDK (not available): a request's id; equal ids are equal requests.
package com.syroren.im.model

data class RequestId(val id: Long)
