package com.dorvarex.girgir.teenager.api

/** 青少年模式 */
interface ITeenagerService {
    /** 青少年模式是否开着 */
    val isTeenagerMode: Boolean
}
