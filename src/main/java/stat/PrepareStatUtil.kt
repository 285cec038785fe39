package stat

import com.dorvarex.girgir.hiido.api.IHiido
import service.ServiceLocator

/** The prepare page's bind-phone dialog in Hiido (20702): shown, and the choice (1 bind, 2 cancel). */
class PrepareStatUtil {
    private fun send(label: String, vararg values: Any) = ServiceLocator.getService(IHiido::class.java)
        ?.sendEvent("20702", label, values.joinToString(","))

    fun show() = send("0004")

    fun report(choice: Int) = send("0005", choice)
}
