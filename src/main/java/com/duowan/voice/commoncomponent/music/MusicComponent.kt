package com.duowan.voice.commoncomponent.music

import com.duowan.voice.room.LiveBaseFragment

/** The room's music (KTV) part. */
class MusicComponent : LiveBaseFragment()
