/*
 * Reports moments events to Hiido under id 40001, every value as a string; without a registered
 * IHiido nothing is sent.
 */
package statistics

import com.dorvarex.girgir.hiido.api.IHiido
import service.ServiceLocator

/** The moments' Hiido events (40001). */
object DynamicStatistics {
    private fun send(label: String, first: Any, vararg rest: Any) = ServiceLocator.getService(IHiido::class.java)
        ?.sendEvent("40001", label, first.toString(), *rest.map { it.toString() }.toTypedArray())

    fun reportCommentSuccess(type: Int, result: Int, commentId: Long) = send("0005", type, result, commentId)

    /**
     * Same label 0005 as success, but without the comment id.
     */
    fun reportCommentFail(type: Int, result: Int) = send("0005", type, result)

    fun reportDetailExposure(source: Int, gender: Int, dynamicId: Long, ownerUid: Long) = send("0002", source, gender, dynamicId, ownerUid)
}
