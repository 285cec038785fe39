// Stand-in for the tv.athena third-party login SDK (not available): 滑(type) drops the app's
// authorisation by the third party of [type]; the codes are single-use, so there is nothing to drop.
package tv.athena.thirdparty.api

object ufdc5_2 {
    @JvmStatic
    fun 滑(type: Int) = Unit
}
