// Stand-in for the Hummer IM SDK (not available): the kind of login token.
package com.syroren.im.model.option

enum class TokenType(val type: Int) { THIRD_USER_TOKEN(0), NEW_UDB_TOKEN(1) }
