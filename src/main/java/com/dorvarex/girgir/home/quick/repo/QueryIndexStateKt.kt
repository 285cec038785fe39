/*
 * Adds a null-safe check for whether auto-matching is reported off; a null response or any missing
 * nested field yields false.
 */
package com.dorvarex.girgir.home.quick.repo

import com.girgir.proto.liveplay.nano.VideoMatch

fun VideoMatch.QueryIndexStateResp?.isMatchOff(): Boolean = this?.selfInfo?.autoMatchState?.status == VideoMatch.QUERY_INDEX_STATE_OFF
