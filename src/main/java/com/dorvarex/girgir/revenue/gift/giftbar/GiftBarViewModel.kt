/*
 * Holds the gift panel's state, shared by its pages through the activity: the channel's gifts, the
 * user's bag, the chosen gift and the count. setup must run before loadGifts, or the request goes
 * out with channel 0. Gifts and bag come from server callbacks through postValue; a failure is
 * only logged and the last value stays. The bag reloads on every bagChanged push while the view
 * model lives.
 */
package com.dorvarex.girgir.revenue.gift.giftbar

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import com.dorvarex.girgir.revenue.api.charge.IPayUIService
import com.dorvarex.girgir.revenue.api.gift.IGiftUIService
import com.dorvarex.girgir.revenue.gift.GiftUIService.Companion.toGift
import com.dorvarex.girgir.revenue.giftbar.bean.GiftChooseInfo
import com.lorranex.turnover.Turnover
import com.lorranex.turnover.gift.bean.GiftInfo
import log.Logger
import service.ServiceLocator
import turnover.yrpc.message.GiftBagRequest
import turnover.yrpc.message.PropsByAppIdRequest

/** The gift panel's data: the channel's gifts and the user's bag from the server, the chosen gift and count. */
class GiftBarViewModel : ViewModel() {

    /** The user's bag: its gifts, each with the count held. */
    data class PackageGifts(val packageGiftList: List<GiftInfo>?)

    private var sid = 0L
    private var anchorUid = 0L
    private var giftChannelId = 0
    private var selected: GiftInfo? = null
    private var count = 1
    /**
     * Written by the pages when a gift is chosen, read by the panel.
     */
    private val chooseInfo = MutableLiveData<GiftChooseInfo?>()
    private val packageGifts = MutableLiveData<PackageGifts>()
    val gifts = MutableLiveData<List<GiftInfo>>()

    /** The bag follows the server's bag pushes while the panel's page lives. */
    private val bagChanged = ServiceLocator.getService(IGiftUIService::class.java)?.bagChanged
    /**
     * The pushed prop id is ignored; the whole bag is fetched again.
     */
    private val onBagChanged = Observer<Int> { loadPackageGifts() }

    init {
        // observeForever is not tied to a lifecycle, so onCleared must remove it; without a gift
        // service no observer is added.
        bagChanged?.observeForever(onBagChanged)
    }

    override fun onCleared() {
        bagChanged?.removeObserver(onBagChanged)
    }

    fun setup(sid: Long, anchorUid: Long, giftChannelId: Int) {
        this.sid = sid
        this.anchorUid = anchorUid
        this.giftChannelId = giftChannelId
    }

    fun loadGifts() {
        // postValue may be called off the main thread; posts that arrive before the main thread
        // runs deliver only the last one.
        Turnover.service.getPropsByAppId(PropsByAppIdRequest().apply { channelId = giftChannelId }, { result ->
            gifts.postValue(result.data.props.map { it.toGift() })
        }, { error, _ -> Logger.e(TAG, "gifts of $giftChannelId: ${error.code} ${error.desc}") }, null)
    }

    fun loadPackageGifts() {
        Turnover.service.getGiftBag(GiftBagRequest(), { result ->
            packageGifts.postValue(PackageGifts(result.data.props.map { it.toGift() }))
        }, { error, _ -> Logger.e(TAG, "gift bag: ${error.code} ${error.desc}") }, null)
    }

    fun refreshAccount() {
        ServiceLocator.getService(IPayUIService::class.java)?.refreshAccount()
    }

    /**
     * Handed out as MutableLiveData so the pages can set it.
     */
    fun giftChooseInfo() = chooseInfo

    fun packageGifts(): LiveData<PackageGifts> = packageGifts

    fun selectedGift() = selected

    fun setSelectedGift(gift: GiftInfo?) {
        selected = gift
    }

    fun count() = count

    fun setCount(count: Int) {
        this.count = count
    }

    companion object {
        private const val TAG = "GiftBarViewModel"
    }
}
