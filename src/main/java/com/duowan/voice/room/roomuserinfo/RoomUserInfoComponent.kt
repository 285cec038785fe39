package com.duowan.voice.room.roomuserinfo

import com.duowan.voice.room.LiveBaseFragment

/** The room's user card part. */
class RoomUserInfoComponent : LiveBaseFragment()
