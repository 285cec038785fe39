package com.zalsaza.mediafilters

// Media filter kinds FilterCenter registers by type (24 resize, 25 repeat segment).
class VideoResizeFilter
class RepeatSegmentFilter
