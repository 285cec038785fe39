/*
 * Shows one sliding gift banner with its combo counter. setStreamLightData fills the texts, images
 * and count, then picks the combo or surprise-gift panel. Through switchPanel it clears earlier
 * animations, slides the banner in and runs the combo-number entrance. Later combos go through
 * playCombo into a queue, and playNextCombo drains it one entry per 300 ms number animation; each
 * entry picks an SVGA ring, a possible bomb callback and a possible background change. A delayed
 * runnable, restarted at each slide-in and number animation, plays the slide-out once the queue is
 * empty, and the two listener interfaces report hide and bomb events.
 */
package com.dorvarex.girgir.revenue.streamlight.widget

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.dorvarex.girgir.framework.glide.GlideUtilsKt
import com.dorvarex.girgir.framework.util.LayoutUtils
import com.dorvarex.girgir.framework.util.dp
import com.dorvarex.girgir.framework.widget.image.CircleImageView
import com.dorvarex.girgir.revenue.R
import com.dorvarex.girgir.revenue.streamlight.bean.StreamEffect
import com.dorvarex.girgir.revenue.streamlight.bean.StreamLightCombo
import com.dorvarex.girgir.revenue.streamlight.bean.StreamLightEntry
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentLinkedQueue
import log.Logger
import org.json.JSONObject
import tv.athena.live.utils.DimensUtils

class StreamLightItemView : RelativeLayout {
    companion object {
        /**
         * Holds the view only weakly, so a parse that finishes after the banner is gone does not
         * keep it alive and does nothing; on success the decoded animation is put into the ring
         * image and started.
         */
        class SvgaCompletionCallback(view: StreamLightItemView) : SVGAParser.ParseCompletion {

            val viewRef = WeakReference<StreamLightItemView>(view)

            override fun onComplete(videoItem: SVGAVideoEntity) {
                viewRef.get()?.run {
                    mImgScale?.run {
                        setVideoItem(videoItem)
                    }

                    mImgScale?.startAnimation()
                    Logger.info(TAG, "show svga")
                }

            }

            override fun onError() {
                viewRef.get()?.run {
                    Logger.info(TAG, "parse svga error")
                }

            }

        }

        /**
         * 动画数字滚入为 0-200
         * 其余动画为 200-　500
         */
        private fun StreamLightItemView.onComboAnimUpdate(
            view: View?,
            streamLightItemView: StreamLightItemView,
            animation: ValueAnimator?
        ) {
            // Driven by the 0–500 animator from playComboEntranceAnim: the first 200 units fade
            // and slide the number in, and the rest settle its scale.
            val value = animation?.animatedValue as Float

            // playComboEntranceAnim hides both views during the start delay, and they come back on
            // the first update frame.
            if (view?.visibility != View.VISIBLE) {
                view?.visibility = View.VISIBLE
            }
            if (tvCombo?.visibility != View.VISIBLE) {
                tvCombo?.visibility = View.VISIBLE
            }

            if (value <= 200) {
                // 过渡动画
                view?.alpha = (value / 200)
                tvCombo?.alpha = (value / 200)

                // Scale falls from 3 to 0.85 in this phase: value 100 gives 3 − 1.075 = 1.925, and
                // value 200 gives 0.85.
                var sc: Float = (value / 200f) * 2.15f
                sc = 3f - sc
                view?.scaleX = sc
                view?.scaleY = sc
                tvCombo?.scaleX = sc
                tvCombo?.scaleY = sc

                // The text starts 100 dp away and reaches 0 at value 200; at value 50 it is 75 dp
                // off, on the other side in RTL because the offset is negated.
                val shoudPer = value / 200f
                var trans = DimensUtils.dp2px(100f) * (1 - shoudPer)
                if (LayoutUtils.isRtl()) {
                    trans *= -1
                }
                tvCombo?.translationX = trans
            } else {
                //1,0.15
                view?.alpha = 1f
                tvCombo?.alpha = 1f
                tvCombo?.translationX = 0f

                // Scale grows back from 0.85 to 1: value 350 gives 0.85 + 0.15 × 0.5 = 0.925, and
                // value 500 gives exactly 1.
                val sc: Float = 0.85f + 0.15f * ((value - 200) / 300f)
                view?.scaleX = sc
                view?.scaleY = sc
                tvCombo?.scaleX = sc
                tvCombo?.scaleY = sc
            }
        }

        /**
         * 连击队列为空时播放离场动画
         */
        private fun StreamLightItemView.checkComboQueue() {
            // Runs from delayRunnable after the idle delay; a non-empty queue leaves the banner
            // up, and the next number animation posts the check again.
            Logger.info(TAG, "comboSize:${mComboQueue.size}")
            if (mComboQueue.size == 0) {
                playCloseAnim()
            }

        }
    }

    private var TAG = "StreamLightItemView"

    var type: Int? = 1

    /**
     * The owner sets both listeners; while they are null the events are dropped.
     */
    var hideListener: StreamLightItemView.OnHideListener? = null
    var bombListener: StreamLightItemView.OnBombListener? = null

    /**
     * Becomes true only at the end of the slide-in and false at the start of the slide-out; queued
     * combos trigger bombs only while it is true.
     */
    private var isOpen = false//是否展示

    private var ivBg: ImageView? = null//背景图片
    private var tvSendUserName: TextView? = null//送礼人的用户名
    private var tvSendGiftName: TextView? = null//礼物的名字
    private var tvSendGiftCount: WhiteNumPicView? = null//礼物的个数
    var ivGiftIcon: ImageView? = null//礼物的ICON
    private var avatarView: CircleImageView? = null
    private var tvCombo: YellowNumPicView? = null//combo文字框
    private var ivWhiteLight: ScanLightView? = null//白色扫描光
    private var ivYellowLight: ScanLightView? = null//黄色扫描光
    private var tvStaticCombo: ImageView? = null//静态combo效果
    private var tvSurpriseGift: ImageView? = null//惊喜礼物效果
    private var rlCombo: RelativeLayout? = null // 普通combo的布局状态
    private var rlSurpriseGift: RelativeLayout? = null// 惊喜礼物时布局状态

    private var mCircleScaleAnimator: ValueAnimator? = null//转圈拉伸动画
    private var mImgScale: SVGAImageView? = null//外环圈

    private var mEntry: StreamLightEntry? = null

    var recieveUid: Long? = 0//收礼人Uid
    /**
     * giftCount and giftUrl act as caches: setStreamLightData redraws the count or reloads the
     * icon only when the new entry differs from them.
     */
    var giftCount: Int? = 0//礼物数量
    var giftUrl: String? = ""//礼物url
    //初始是1
    private var animatorTimes = 1

    /**
     * A new set is built on every playComboTextAnim call; onDetachedFromWindow cancels the latest
     * one.
     */
    private var comboTextAnimator: AnimatorSet? = null//数字动画
    /**
     * Highest combo accepted so far; playCombo drops any lower value, and resetState sets it back
     * to 1.
     */
    private var comboNum = 1L

    /**
     * Level of the background on screen; playNextCombo reloads the background only when a queued
     * level differs from it.
     */
    private var lastLevel = 0//上一条的背景层级

    //数字滚动动画是否结束
    private var numAnimateFinish = true//combo文字滑入完成标识位

    /**
     * Pending combo updates in arrival order: playCombo fills it, playNextCombo drains it, and
     * resetAnimators empties it.
     */
    private val mComboQueue = ConcurrentLinkedQueue<StreamEffect>()

    /**
     * Idle time before the close check; it starts as entry.delayTime and each accepted combo
     * replaces it with that combo's delay.
     */
    private var mDelayTime = 0L
    private var mComboTextAnimator: ValueAnimator? = null

    /**
     * A single instance, so postDelayedCheck and the cleanup paths can remove the pending check by
     * identity.
     */
    private val delayRunnable = Runnable {
        checkComboQueue()
    }

    /**
     * Set before initView in both constructors, because inflation uses it.
     */
    private lateinit var mContext: Context

    constructor(context: Context) : super(context) {
        this.mContext = context
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.mContext = context
        initView()
    }

    /**
     * Cancels the pending close check and the animations and clears the queue, so no callback runs
     * on a detached banner.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        handler?.removeCallbacks(delayRunnable)
        if (comboTextAnimator != null) {
            comboTextAnimator?.cancel()
        }
        resetAnimators()
    }

    /**
     * Equal values pass: with comboNum 5, an item with combo 4 is logged and dropped, while one
     * with combo 5 is queued again.
     */
    fun playCombo(item: StreamLightCombo) {
        if (item.combo < comboNum) {
            Logger.info(TAG, "playCombo fail,combo:${item.combo},comboNum:${comboNum}")
            return
        }
        // Raising animatorTimes above 1 is what lets the number animation change the text.
        comboNum = item.combo
        animatorTimes += 1
        mDelayTime = item.delay

        mComboQueue.add(StreamEffect().apply {
            combo = comboNum
            effectUrl = item.effectUrl
            level = item.level
        })

        Logger.info(TAG, "playCombo,level:${item.level},delay:${item.delay}")

        // While a number animation runs, the item waits in the queue; that animation's end calls
        // playNextCombo.
        if (numAnimateFinish) {
            Logger.info(TAG, "comboFinish animate")
            playNextCombo()
        }
    }

    /**
     * 更新COMBO数字
     */
    fun playComboTextAnim(num: Long, view: View) {
        // A new set on each call means the listener check below always finds none and adds exactly
        // one listener.
        comboTextAnimator = AnimatorSet()
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.5f, 1f) //定义缩放动画
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.5f, 1f)
        comboTextAnimator?.play(scaleX)?.with(scaleY)
        comboTextAnimator?.duration = 300
        if ((comboTextAnimator?.getListeners()?.size ?: 0) == 0) {
            comboTextAnimator?.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {
                }

                // Chains the queue: each finished 300 ms animation pops the next entry, so a burst
                // of combos plays one after another.
                override fun onAnimationEnd(animation: Animator?) {
                    Logger.info(TAG, "comboTextFinish auto animate")
                    numAnimateFinish = true
                    playNextCombo()
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                // Restarting the idle timer here keeps the banner up while the numbers keep
                // changing.
                override fun onAnimationStart(animation: Animator?) {
                    postDelayedCheck(mDelayTime)
                    //当前对象是需要播放的对象
                    if (animatorTimes > 1) {
                        "combo number is $num"
                        numAnimateFinish = false
                        tvCombo?.parseNum(num)
                    }
                }

            })
        }
        comboTextAnimator?.start()
    }

    /**
     * 设置布局内容
     */
    fun setStreamLightData(entry: StreamLightEntry) {
        // Cached fields are compared before they are overwritten, and the panel switch comes last
        // because it resets and restarts all animations once the data is in place.
        mEntry = entry
        Logger.info(TAG, "StreamLightEntry:${entry}")

        mDelayTime = entry.delayTime
        lastLevel = entry.level

        // lastLevel is set first, so a later queued combo at the same level does not reload this
        // background.
        updateBackground(lastLevel, entry.effectUrl)

        recieveUid = entry.bcInfo?.recveruid

        // The avatar view must exist here; the non-null assertion throws if the layout lacks it.
        GlideUtilsKt.loadPortraitCircle(avatarView!!, entry.headUrl)

        tvSendUserName?.text = entry.senderNick

        tvSendGiftName?.text = entry.sendGiftText

        // An empty or unchanged URL keeps the icon already shown.
        if (ivGiftIcon != null && !TextUtils.isEmpty(entry.giftUrl)) {
            if (!giftUrl.equals(entry.giftUrl)) {
                GlideUtilsKt.loadNormalImage(ivGiftIcon, entry.giftUrl, 48.dp, 48.dp, R.drawable.img_gift_empty)
                giftUrl = entry.giftUrl
            }
        }

        if (giftCount == null || giftCount != entry.giftNumber) {
            giftCount = entry.giftNumber
            tvSendGiftCount?.parseNum(normalizeCount(entry.giftNumber).toLong())
        }

        // The number text is set directly below; later number animations change it only while
        // animatorTimes is above 1.
        animatorTimes = entry.comboNunber

        // Missing broadcast or combo info gives 0, which also prevents the bomb at the end of the
        // slide-in.
        comboNum = entry.bcInfo?.giftComboInfo?.comboHits ?: 0
        tvCombo?.parseNum(comboNum)

        // Extra data that fails to parse falls back to 0. Only value 15 selects the surprise-gift
        // panel; every other value selects the combo panel.
        val sendGiftType = try { JSONObject(entry.bcInfo?.expend).optInt("sendGiftType", 0) } catch (e: Exception) { 0 }
        if (sendGiftType == 15) {
            rlCombo?.visibility = View.GONE
            rlSurpriseGift?.visibility = View.VISIBLE
            switchPanel(tvSurpriseGift)
        } else {
            rlCombo?.visibility = View.VISIBLE
            rlSurpriseGift?.visibility = View.GONE
            switchPanel(tvStaticCombo)
        }
    }

    //主动重置
    fun resetAnimators() {
        // Listeners are removed before cancel, so cancelling triggers none of them.
        mComboTextAnimator?.run {
            removeAllListeners()
            removeAllUpdateListeners()
            cancel()

            mComboTextAnimator = null
        }

        mCircleScaleAnimator?.run {
            removeAllUpdateListeners()
            cancel()

            mCircleScaleAnimator = null
        }

        pauseScanLights()

        // Drops the pending close check and all queued combos, so a reset banner starts with an
        // empty queue.
        handler?.removeCallbacks(delayRunnable)
        mComboQueue.clear()

        mImgScale?.run {
            stopAnimation(true)
        }
    }

    /**
     * 更新背景
     */
    fun updateBackground(type: Int, effectUrl: String) {
        // The type argument is only logged; all images come from the effectUrl JSON.
        Logger.info(TAG, "background,type:${type},effectUrl:${effectUrl}")
        try {
            // Expects a JSON object with keys largeSize (background), borderLight (white light)
            // and sweepLight (yellow light); a missing key passes an empty string to the loader,
            // and unparsable text is logged and leaves the images unchanged.
            JSONObject(effectUrl).apply {
                var largeSize = optString("largeSize")//背景图
                var borderLight = optString("borderLight")//白色扫描光
                var sweepLight = optString("sweepLight")//黄色扫描光
                GlideUtilsKt.loadNormalImage(ivBg, largeSize, 240.dp, 42.dp)
                // On failure the light's bitmap is cleared, so an old light does not stay over a
                // new background.
                GlideUtilsKt.loadBitmap(context, borderLight, 240.dp, 42.dp, object : GlideUtilsKt.IImageCallBack<Bitmap> {
                    override fun onLoadFailed() {
                        Logger.info(TAG, "loadBorderLight fail")
                        ivWhiteLight?.bitmap = null
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {

                    }

                    override fun onLoadSucceeded(resource: Bitmap?) {
                        ivWhiteLight?.bitmap = resource
                    }

                })
                GlideUtilsKt.loadBitmap(context, sweepLight, 240.dp, 42.dp, object : GlideUtilsKt.IImageCallBack<Bitmap> {

                    override fun onLoadCleared(placeholder: Drawable?) {
                        Logger.info(TAG, "loadSweepLight onLoadCleared")
                        ivYellowLight?.bitmap = null
                    }

                    override fun onLoadFailed() {
                        Logger.info(TAG, "loadSweepLight fail")
                        ivYellowLight?.bitmap = null
                    }

                    override fun onLoadSucceeded(resource: Bitmap?) {
                        ivYellowLight?.bitmap = resource
                    }

                })
            }
        } catch (e: Exception) {
            Logger.error(TAG, "updateBackGround error", e)
        }
    }

    /**
     * @Desc: N连击
     * @Param num::连击个数
     */
    fun showCombo(num: Long) {
        // Ring tiers are 2–10 combonum1, 11–20 combonum2, 21–30 combonum3, and 31 or more
        // combonum4; a combo of 1 or less plays no ring but still animates the number.
        if (num >= 2) {
            if (num < 11) {
                playSvga("combonum1.svga")
            } else if (num < 21) {
                playSvga("combonum2.svga")
            } else if (num < 31) {
                playSvga("combonum3.svga")
            } else {
                playSvga("combonum4.svga")
            }
        }

        tvCombo?.apply {
            playComboTextAnim(num, this)
        }
    }

    /**
     * 白色和黄色扫描光
     */
    fun playScanLights() {
        // Both lights go through the same pause used on reset and hide before being played again.
        pauseScanLights()
        ivWhiteLight?.playAnimation(600, 150)
        ivYellowLight?.playAnimation(600, 100)
    }

    /**
     * @Desc: 数字入场动画
     * */
    fun playComboEntranceAnim(startDelay: Long, view: View?) {
        //先隐藏
        view?.visibility = View.INVISIBLE
        // Both stay hidden during the start delay until the first update frame in
        // onComboAnimUpdate shows them.
        tvCombo?.visibility = View.INVISIBLE

        //0-200 数字全出来  201-500 摆动动画
        mComboTextAnimator = ValueAnimator.ofFloat(0f, 500f).setDuration(500)

        // The animator is fresh on each call, so exactly one update listener is attached to it.
        if ((mComboTextAnimator?.listeners?.size ?: 0) == 0) {
            mComboTextAnimator?.addUpdateListener { animation ->
                onComboAnimUpdate(view, this, animation)
            }
        }

        // switchPanel passes 200 ms, the same as the slide-in duration, so the number enters as
        // the banner stops.
        mComboTextAnimator?.startDelay = startDelay
        mComboTextAnimator?.start()
    }

    /**
     * Stops any running ring before decoding the next asset, and the result arrives in
     * SvgaCompletionCallback; a null key does nothing, and an exception is logged.
     */
    fun playSvga(key: String?) {
        try {
            key?.run {
                mImgScale?.run {
                    stopAnimation(true)
                }
                SVGAParser.Companion.run {
                    SVGAParser(context!!).decodeFromAssets(key, SvgaCompletionCallback(this@StreamLightItemView))
                }

            }
        } catch (e: Exception) {
            Logger.error(TAG, "error", e)
        }
    }

    /**
     * onBomb receives the gift icon when a shown combo is a non-zero multiple of 5.
     */
    interface OnBombListener {
        /**
         * 触发引爆点
         */
        fun onBomb(ivGiftIcon: ImageView?)
    }

    /**
     * onStreamStartHide fires as the slide-out begins, and onStreamHide fires after it ends with
     * the banner invisible.
     */
    interface OnHideListener {
        /**
         * 即将离场
         */
        fun onStreamStartHide()

        /**
         * 已在屏幕不可见
         */
        fun onStreamHide()
    }

    fun initView() {
        // Inflated without a parent and then added, so the layout root becomes this view's child.
        val view = LayoutInflater.from(mContext).inflate(R.layout.layout_streamlight_item, null, false)
        addView(view)
        avatarView = view.findViewById(R.id.avatarView) as CircleImageView?
        tvSendUserName = view.findViewById(R.id.tv_send_user_name) as TextView?
        tvSendGiftName = view.findViewById(R.id.tv_send_gift_name) as TextView?
        ivGiftIcon = view.findViewById(R.id.iv_gift_icon) as ImageView?
        tvStaticCombo = view.findViewById(R.id.tv_static_combo) as ImageView?// 静态的Combo
        tvSurpriseGift = view.findViewById(R.id.tv_surprise_gift) as ImageView?// 惊喜礼物
        ivBg = view.findViewById(R.id.iv_bg) as ImageView?
        tvCombo = view.findViewById(R.id.tv_combo) as YellowNumPicView?
        rlCombo = view.findViewById(R.id.rl_combo) as RelativeLayout?
        rlSurpriseGift = view.findViewById(R.id.rl_surprise_gift) as RelativeLayout?
        tvSendGiftCount = view.findViewById(R.id.tv_send_gift_count) as WhiteNumPicView?

        ivWhiteLight = view.findViewById(R.id.iv_white_light) as ScanLightView?

        ivYellowLight = view.findViewById(R.id.iv_yellow_light) as ScanLightView?

        mImgScale = view.findViewById(R.id.iv_scale_circle) as SVGAImageView?
        mImgScale?.run {
            // Each combo ring plays once and stops.
            loops = 1
        }

        ivWhiteLight?.setRadius(DimensUtils.dp2px(45f), DimensUtils.dp2px(45f), DimensUtils.dp2px(45f), DimensUtils.dp2px(45f))
        ivYellowLight?.setRadius(DimensUtils.dp2px(45f), DimensUtils.dp2px(45f), DimensUtils.dp2px(45f), DimensUtils.dp2px(45f))

        // Lets scaled children draw beyond their bounds, such as the number at up to 3× during its
        // entrance.
        clipChildren = false
    }

    /**
     * 重置连击状态和背景为初始值
     */
    fun resetState() {
        //初始是1
        animatorTimes = 1
        // Runs at the end of every slide-out, so the next banner's combos start from 1 and the
        // first background.
        comboNum = 1

        //重置背景为第一张图
        ivBg?.setImageResource(R.drawable.bg_img_1)

        lastLevel = 0
    }

    /**
     * 离场动画
     */
    fun playCloseAnim() {
        Logger.info(TAG, "closeTranslationAnim,visibility:${visibility}")
        // Slides 230 dp to the left in 200 ms, or to the right in RTL.
        val animator = ObjectAnimator.ofFloat(this, "translationX", 0f, -DimensUtils.dp2px(230f).toFloat())
        //离场方向 左滑出还是右滑出
        val finalHideAnimator = if (LayoutUtils.isRtl()) {
            ObjectAnimator.ofFloat(this, "translationX", 0f, DimensUtils.dp2px(230f).toFloat())
        } else {
            animator
        }

        val animatorSet = AnimatorSet()
        animatorSet!!.play(finalHideAnimator)
        animatorSet?.duration = 200
        animatorSet?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            // isOpen drops at the start, so no queued combo bombs during the slide-out.
            override fun onAnimationStart(animation: Animator?) {
                isOpen = false
                hideListener?.onStreamStartHide()
            }

            // Leaves the banner invisible, with combo state reset and the close check cancelled,
            // ready for the next setStreamLightData.
            override fun onAnimationEnd(animation: Animator?) {
                Logger.info(TAG, "closeTranslationAnim end,visibility:${visibility}")
                resetState()
                setVisibility(View.INVISIBLE)
                hideListener?.onStreamHide()
                handler?.removeCallbacks(delayRunnable)
                pauseScanLights()
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

        })

        animatorSet?.start()
    }

    fun pauseScanLights() {
        ivWhiteLight?.pauseAnimation()
        ivYellowLight?.pauseAnimation()
    }

    /**
     * 延迟检测连击队列
     */
    fun postDelayedCheck(time: Long) {
        // Removing before posting keeps at most one pending check; while detached the handler is
        // null and nothing is scheduled.
        handler?.removeCallbacks(delayRunnable)
        handler?.postDelayed(delayRunnable, time)
    }

    /**
     * 切换界面
     */
    fun switchPanel(view: View?) {
        // The reset comes first, so animators, queued combos and the pending check from the
        // previous banner cannot run into the new one.
        resetAnimators()
        playOpenAnim()
        playComboEntranceAnim(200, view)
    }

    fun playNextCombo() {
        // An empty queue returns without any effect.
        mComboQueue.poll()?.let {
            //动画数字
            showCombo(it.combo)

            //爆炸效果
            if (isOpen) {//正在展示
                //连击是5的倍数就引爆
                if (it.combo != null && it.combo != 0L && it.combo!! % 5 == 0L) {
                    // For example, combos 5, 10 and 15 bomb while the banner is open; 0 and null
                    // never do.
                    bombListener?.onBomb(ivGiftIcon)
                }
            } else {
                Logger.info(TAG, "notOpen notBomb")
            }

            Logger.info(TAG, "effect.level:${it.level},lastLevel:${lastLevel}")
            //更新背景
            if (it.level != lastLevel) {
                // A level change reloads the three images and restarts the lights; the same level
                // keeps them.
                updateBackground(it.level, it.effectUrl)
                playScanLights()
            }
            lastLevel = it.level
        }
    }

    /**
     * 入场侧滑动画
     */
    fun playOpenAnim() {
        Logger.info(TAG, "playTranslationAnim,visibility:${visibility}")
        // 0 is View.VISIBLE, so only an invisible or gone banner is made visible.
        if (visibility != 0) {
            visibility = View.VISIBLE
        }

        // Starts 230 dp off to the left (to the right in RTL) and slides to 0 over 200 ms.
        val animator = ObjectAnimator.ofFloat(this, "translationX", -DimensUtils.dp2px(230f).toFloat(), 0F)
        val finalHideAnimator = if (LayoutUtils.isRtl()) ObjectAnimator.ofFloat(this, "translationX", DimensUtils.dp2px(230f).toFloat(), 0F) else animator

        val animatorSet = AnimatorSet()
        animatorSet!!.play(finalHideAnimator)
        animatorSet?.duration = 200
        animatorSet?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {
            }

            // The idle timer starts only after the slide-in. Queued combos bomb only once isOpen
            // is set, so here comboNum from setStreamLightData decides the bomb.
            override fun onAnimationEnd(animation: Animator?) {
                playScanLights()

                postDelayedCheck(mDelayTime)


                if (comboNum != 0L && comboNum % 5 == 0L) {
                    bombListener?.onBomb(ivGiftIcon)
                }

                isOpen = true
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }
        })
        animatorSet?.start()
    }

    /**
     * The count shown equals the entry's giftNumber unchanged.
     */
    fun normalizeCount(groupCount: Int): Int {
        return groupCount
    }
}
