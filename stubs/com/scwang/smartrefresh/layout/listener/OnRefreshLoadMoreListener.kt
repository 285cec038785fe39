// Stand-in for SmartRefreshLayout 1.x (JitPack only, not available): told of a pull down and of a
// pull up at the list's end.
package com.scwang.smartrefresh.layout.listener

interface OnRefreshLoadMoreListener : OnRefreshListener, OnLoadMoreListener
