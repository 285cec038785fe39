package com.norvino.voicegroup.squaregroup.bean

import com.duowan.voice.family.protocol.service.FamilySvcSquare

/** A row of the group square's list; its [type] is the view type of the provider that draws it (1 the banners). */
class SquareListEntity(val type: Int, var bannerListData: List<FamilySvcSquare.SquareBanner>? = null)
