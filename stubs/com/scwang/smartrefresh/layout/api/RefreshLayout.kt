// Stand-in for SmartRefreshLayout 1.x (JitPack only, not available): the refresh layout's interface.
package com.scwang.smartrefresh.layout.api

interface RefreshLayout
