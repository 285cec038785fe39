// Stand-in for the pay channels (app stores, wallets; not available): each top-up order is put to
// the channel, which answers whether it was paid. No channel can be reached here, so every order
// is answered unpaid; a test may put its own answer in [answer].
package server

object PayChannel {
    /** One top-up: the order, the payer, the coins bought and the channel named by the app. */
    class Order(val orderId: String, val uid: Long, val amount: Long, val channel: String)

    @Volatile
    var answer: (Order) -> Boolean = { false }

    fun pay(order: Order): Boolean = answer(order)
}
