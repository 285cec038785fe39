/*
 * Runs a search screen in which the text input drives SearchViewModel searches, and the results
 * fill a paged list. History chips and a four-column recommended-room grid are filled from the
 * view model's other observed streams. onCreate builds the views before registering observers,
 * then replays the "keyword" extra from start() as an immediate search. A search runs on the
 * keyboard's search action, on pull-to-refresh, on a history tap, or from that extra; typing alone
 * never searches. Each result either replaces or appends list data depending on its reset flag.
 */
package com.dorvarex.girgir.home.page.search

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.duowan.voice.videochat.api.IMediaCenter
import com.dorvarex.girgir.commonresource.callback.IDataCallback
import com.dorvarex.girgir.commonresource.dialog.CommonDialog
import com.dorvarex.girgir.framework.util.LayoutUtils
import com.dorvarex.girgir.home.R
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import service.ServiceLocator
import tv.athena.util.common.KeyboardUtils

@Deprecated(message = "5.3.0 暂时隐藏入口")
class SearchActivity : FragmentActivity(), View.OnClickListener {

    /**
     * Assigned in onCreate; every use goes through ?. so calls made before that do nothing.
     */
    private var viewModel: SearchViewModel? = null
    private var emptyContent: EmptySearchContent? = null
    private var clearIcon: Drawable? = null
    private var recommendAdapter: RecommendRoomAdapter? = null
    private var searchIcon: Drawable? = null
    private var searchAdapter: SearchAdapter? = null
    private var flexLayout: SearchFlexLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.home_activity_search)
        // initView must run before observeData because the observers write into searchAdapter,
        // recommendAdapter and emptyContent, which initView creates.
        viewModel = ViewModelProvider(this).get(SearchViewModel::class.java)
        initView()
        observeData()
        // A missing or empty extra skips the initial search. The text is set first so the field
        // shows the searched word, and because it is non-empty the text watcher does not reset the
        // input.
        intent.getStringExtra("keyword")?.takeIf { it.isNotEmpty() }?.let {
            findViewById<EditText>(R.id.et_input)?.setText(it)
            performSearch(it)
        }
    }

    fun initView() {
        // mutate() gives this drawable its own state, so the tint does not change other users of
        // the resource; its intrinsicWidth also sizes the clear hit zone in setupListeners.
        clearIcon = getDrawable(R.drawable.home_list_item_search_clear_white)!!.mutate().apply {
            setTintList(ColorStateList.valueOf(getColor(R.color.color_80FFFFFF)))
        }
        // input
        if (LayoutUtils.isRtl()) {
            searchIcon = getDrawable(R.drawable.home_list_item_icon_search_behavior)!!.mutate().apply {
                setTintList(ColorStateList.valueOf(getColor(R.color.color_80FFFFFF)))
            }
            findViewById<EditText>(R.id.et_input)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            findViewById<EditText>(R.id.et_input)?.setCompoundDrawablesWithIntrinsicBounds(clearIcon, null, searchIcon, null)
            Handler(Looper.getMainLooper()).postDelayed( {
                findViewById<EditText>(R.id.et_input)?.setCompoundDrawablesWithIntrinsicBounds(clearIcon, null, searchIcon, null)
            },0)

        }else{
            searchIcon = getDrawable(R.drawable.home_list_item_key_search)!!.mutate().apply {
                setTintList(ColorStateList.valueOf(getColor(R.color.color_80FFFFFF)))
            }
            findViewById<EditText>(R.id.et_input)?.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            findViewById<EditText>(R.id.et_input)?.setCompoundDrawablesWithIntrinsicBounds(searchIcon,null,clearIcon,null)
            Handler(Looper.getMainLooper()).postDelayed( {
                findViewById<EditText>(R.id.et_input)?.setCompoundDrawablesWithIntrinsicBounds(searchIcon,null,clearIcon,null)
            }, 100)
        }
        setupFlexLayout()
        setupAdapter()
        setupEmptyState()
        setupListeners()
        setupRefresh()
        setupRecommendList()
    }

    fun setupFlexLayout() {
        flexLayout = SearchFlexLayout(this)
        // The flex layout is added to the layout_history container, and its child-click callback
        // hands the chip's bean to onHistoryClick.
        findViewById<android.view.ViewGroup>(R.id.layout_history)?.addView(flexLayout)
        flexLayout?.setOnChildClickListener { _, _, _, bean ->
            onHistoryClick(bean)
        }
    }

    /**
     * Rebuilds all chips on each emission, and an empty list leaves the area blank. Every chip
     * shares the id search_history_item_text and carries its bean as tag, so onClick can route by
     * id and recover the bean.
     */
    fun updateHistory(data: List<SearchHistoryBean>) {
        flexLayout?.removeAllViews()
        data.forEach { bean ->
            flexLayout?.addView(TextView(this).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                text = bean.keyword
                isAllCaps = false
                includeFontPadding = false
                id = R.id.search_history_item_text
                tag = bean
                setTextColor(Color.WHITE)
                setBackgroundResource(R.drawable.bg_ff47476f_ffe25354_radius_45)
                setOnClickListener(this@SearchActivity)
            })
        }
    }

    fun observeData() {
        registerSearchResultObserver()
        registerRecommendObserver()
        registerHistoryObserver()
    }

    /**
     * start() adds FLAG_ACTIVITY_NEW_TASK only for non-Activity contexts, because Android requires
     * a new task when an activity is launched from outside an activity.
     */
    companion object Start {
        fun start(context: Context?, keyword: String) {
            val intent = Intent(context, SearchActivity::class.java)
            intent.putExtra("keyword", keyword)
            if ((context is Activity).not()) {
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            context?.startActivity(intent)
        }
    }

    override fun onClick(v: View?) {
        // A null view maps to id 0, which matches no branch; in the chip branch the id match
        // implies v is non-null, so v!! holds.
        when (v?.id ?: 0) {
            R.id.search_activity_clear_history -> {
                buildClearDialog().show(this)
            }
            R.id.search_history_item_text -> {
                onHistoryClick(v!!.tag as SearchHistoryBean)
            }
        }
    }

    /**
     * Confirming calls clearHistory only; the chips change when searchHistory emits, not here.
     */
    fun buildClearDialog(): CommonDialog {
        return CommonDialog.Builder(this)
            .setContent(getString(R.string.home_text_hint_clear_history))
            .setCloseButtonVisible(false)
            .setLeftBtnText(getString(R.string.common_cancel))
            .setLeftBtnColor(Color.parseColor("#A6A6A6"))
            .setLeftBtnBackground(R.drawable.common_dialog_btn_flat)
            .setRightBtnText(getString(R.string.common_clear))
            .setRightBtnColor(Color.parseColor("#FF7583"))
            .setRightBtnBackground(R.drawable.common_dialog_btn_flat)
            .setOnConfirmListener(object : CommonDialog.Builder.OnConfirmListener {
                override fun onConfirm() {
                    viewModel?.clearHistory()
                }
            })
            .create()
    }

    /**
     * setText fires the text watcher before the search runs; an empty keyword would also call
     * resetInput first.
     */
    fun onHistoryClick(bean: SearchHistoryBean) {
        val keyword = bean.keyword
        findViewById<EditText>(R.id.et_input)?.setText(keyword)
        performSearch(keyword)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * The adapter starts with no data; rows arrive through the result observer.
     */
    fun setupAdapter() {
        searchAdapter = SearchAdapter(null)
        searchAdapter?.attachListener(object : SearchAdapter.OnViewClickListener {
            override fun onUserClick(position: Int, uid: Long) {
            }

            override fun onFollowClick(position: Int, uid: Long) {
                // The row is redrawn only when the call reports true; a false result or an error
                // leaves it as is. The position is the one captured at click time.
                viewModel?.addRelation(uid, object : IDataCallback<Boolean> {
                    override fun onDataLoaded(result: Boolean) {
                        if (result) {
                            searchAdapter?.notifyItemChanged(position)
                        }
                    }

                    override fun onDataNotAvailable(errorCode: Int, desc: String) {
                    }
                })
            }

            override fun onRoomClick(position: Int, sid: Long) {
                ServiceLocator.getService(IMediaCenter::class.java)?.enterRoom(this@SearchActivity, "10", sid)
            }
        })
        findViewById<RecyclerView>(R.id.rv_result)?.run {
            layoutManager = LinearLayoutManager(this@SearchActivity)
            adapter = searchAdapter
        }
    }

    /**
     * Setting an empty string fires afterTextChanged, so clearing the input also calls
     * viewModel.resetInput through onSearchKeyword.
     */
    fun clearInput() {
        findViewById<EditText>(R.id.et_input)?.setText("")
    }

    fun setupListeners() {
        findViewById<View>(R.id.iv_back)?.setOnClickListener {
            // Calls KeyboardUtils.悔 with the input before finishing the activity.
            KeyboardUtils.悔(findViewById<EditText>(R.id.et_input))
            finish()
        }
        // a touch on the clear icon empties the input
        findViewById<EditText>(R.id.et_input)?.setOnTouchListener { _, event ->
            if (LayoutUtils.isRtl()) {
                // RTL hit zone: with paddingLeft 20 and an icon width of 48, any x below 68
                // clears. Returning true consumes the event, so that touch does not reach the
                // EditText.
                if (event.x < findViewById<EditText>(R.id.et_input).paddingLeft + clearIcon!!.intrinsicWidth) {
                    clearInput()
                    return@setOnTouchListener true
                }
            } else {
                // LTR hit zone: with width 600 and paddingRight 20 the edge is 580, so x above 532
                // clears. Any event type in the zone (down, move or up) clears, not only a
                // release.
                val width = findViewById<EditText>(R.id.et_input).width - findViewById<EditText>(R.id.et_input).paddingRight
                if (event.x > width - clearIcon!!.intrinsicWidth) {
                    clearInput()
                    return@setOnTouchListener true
                }
            }
            false
        }
        findViewById<EditText>(R.id.et_input)?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Only an empty text acts (see onSearchKeyword); typing does not search.
                onSearchKeyword(s.toString())
            }
        })
        findViewById<EditText>(R.id.et_input)?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Other editor actions return false, so their default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch()
                    return true
                }
                return false
            }
        })
    }

    fun setupEmptyState() {
        emptyContent = EmptySearchContent(this)
        // Relies on setupAdapter having run earlier in initView; otherwise searchAdapter is null
        // and the empty view is never attached.
        searchAdapter?.setEmptyView(emptyContent)
    }

    fun setupRefresh() {
        // refresh && loadmore
        findViewById<SmartRefreshLayout>(R.id.layout_refresh)?.apply {
            setEnableRefresh(true)
            setEnableLoadMore(true)
            // Pull-to-refresh reruns the current input through doSearch, while load-more asks the
            // view model for the next page. The result observer ends both spinners.
            setOnRefreshListener { doSearch() }
            setOnLoadMoreListener { viewModel?.loadMore() }
        }
    }

    fun setupRecommendList() {
        //推荐流布局
        recommendAdapter = RecommendRoomAdapter(this)
        findViewById<RecyclerView>(R.id.recycler_view_rcmd)?.run {
            layoutManager = GridLayoutManager(this@SearchActivity, 4)
            adapter = recommendAdapter
        }
    }

    fun registerHistoryObserver() {
        viewModel?.searchHistory?.observe(this) {
            updateHistory(it)
        }
    }

    fun registerSearchResultObserver() {
        viewModel?.searchResult?.observe(this) {
            // Both spinners are ended on every emission because the observer cannot tell whether a
            // refresh or a load-more caused it.
            findViewById<SmartRefreshLayout>(R.id.layout_refresh)?.finishRefresh()
            findViewById<SmartRefreshLayout>(R.id.layout_refresh)?.finishLoadMore()
            // reset replaces the list (a new search); otherwise the page is appended. An exception
            // from addData is printed and swallowed, leaving the list as it was.
            if (it.reset) {
                searchAdapter?.setNewData(it.data)
            } else {
                runCatching {
                    searchAdapter?.addData(it.data)
                }.onFailure { e ->
                    e.printStackTrace()
                }
            }
            // Visibility follows the combined list after the update: null or empty data shows the
            // empty view.
            emptyContent?.showEmpty(searchAdapter?.data.isNullOrEmpty())
        }
    }

    fun registerRecommendObserver() {
        viewModel?.searchRecommendRooms?.observe(this) {
            recommendAdapter?.setNewData(it)
        }
    }

    private fun doSearch() {
        // A null text returns without ending the refresh. A blank input such as "  " trims to ""
        // and ends the refresh so the spinner does not hang.
        val keyword = findViewById<EditText>(R.id.et_input)?.text?.toString()?.trim() ?: return
        if (keyword.isEmpty()) {
            findViewById<SmartRefreshLayout>(R.id.layout_refresh)?.finishRefresh()
            return
        }
        performSearch(keyword)
    }

    private fun performSearch(keyword: String) {
        viewModel?.search(keyword)
    }

    private fun onSearchKeyword(keyword: String) {
        // Only a fully empty field resets the view model's input; any other text is ignored.
        if (keyword.isEmpty()) {
            viewModel?.resetInput()
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one right after onCreate has started any
        // keyword search.
        viewModel?.refresh()
    }

    override fun onBackPressed() {
        // Back with text present clears the field (which also resets the view model's input) and
        // stays open; a second back leaves the screen.
        if (findViewById<EditText>(R.id.et_input)?.text?.isNotEmpty() == true) {
            clearInput()
        } else {
            super.onBackPressed()
        }
    }
}
