package com.dorvarex.girgir.revenue.gift.giftbar

import androidx.lifecycle.Transformations
import com.dorvarex.girgir.revenue.giftbar.widget.BaseGiftFragment
import com.dorvarex.girgir.revenue.giftbar.widget.BaseGiftFragment.Companion.isGold
import com.dorvarex.girgir.revenue.giftbar.widget.BaseGiftFragment.Companion.isGuard

/** The channel's gifts paid in coins; without the guard gifts where the guard page shows them. */
class GiftNormalFragment : BaseGiftFragment() {
    override fun position() = GiftBarDialog.getNormalIndex()

    override fun gifts() = Transformations.map(viewModel.gifts) { list ->
        val noGuard = arguments?.getBoolean("key_filter_guard_gift") == true
        list.filter { !it.isGold() && !(noGuard && it.isGuard()) }
    }
}

/** The gifts paid in gold. */
class GiftGoldFragment : BaseGiftFragment() {
    override fun position() = GiftBarDialog.getGoldIndex()

    override fun gifts() = Transformations.map(viewModel.gifts) { list -> list.filter { it.isGold() } }
}

/** The guard gifts. */
class GiftGuardFragment : BaseGiftFragment() {
    override fun position() = GiftBarDialog.getGuardIndex()

    override fun gifts() = Transformations.map(viewModel.gifts) { list -> list.filter { it.isGuard() } }
}

/** The user's bag: its gifts with the count held. */
class GiftBaggageFragment : BaseGiftFragment() {
    override val showsCount = true

    override fun position() = GiftBarDialog.getBaggageIndex()

    override fun gifts() = Transformations.map(viewModel.packageGifts()) { it.packageGiftList.orEmpty() }
}
