// Stand-in for the transvod video SDK (not available): a media source, its URL and cache type.
package com.yy.transvod.player

class DataSource(val url: String?, val cacheType: Int)
