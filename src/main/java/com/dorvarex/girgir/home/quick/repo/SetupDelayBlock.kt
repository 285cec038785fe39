/*
 * Waits for matchTimeoutMillis (30 minutes), then marks matching as finished.
 */
package com.dorvarex.girgir.home.quick.repo

import kotlinx.coroutines.delay

/**
 * 等待 matchTimeoutMillis 后恢复为可开始匹配
 */
internal suspend fun VQuickMatchMaleRepo.setupDelayBlock() {
    delay(matchTimeoutMillis)
    setMatching(false)
}
