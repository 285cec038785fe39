package com.dorvarex.girgir.msg.api

/** The message-centre service that Axis hands out; no caller asks it anything yet. */
interface IMsgService
