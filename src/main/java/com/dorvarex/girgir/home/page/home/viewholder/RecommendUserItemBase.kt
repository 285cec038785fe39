package com.dorvarex.girgir.home.page.home.viewholder

/** The bases the default (type 10) and album (type 3) user rows extend: the shared user row. */
typealias RecommendUserItemBase = RecommendUserBaseViewHolder
typealias RecommendAlbumUserItemBase = RecommendUserBaseViewHolder
