package recommend

import com.girgir.proto.nano.GirgirUser

/** A row of the home feed; its itemType picks the row's binder. */
open class RecommendItemData(val itemType: Int)

/** A recommended user without an album (row type 9). */
class RecommendUserEntity(val recommendUserInfo: GirgirUser.RecommendUserInfo) : RecommendItemData(9)

/** A recommended user with photos on the wall (row type 3). */
class RecommendAlbumUserEntity(val recommendUserInfo: GirgirUser.RecommendUserInfo) : RecommendItemData(3)

/** The row shown when the filter leaves no user (row type 13). */
class RecommendFilterEmptyData : RecommendItemData(13)
