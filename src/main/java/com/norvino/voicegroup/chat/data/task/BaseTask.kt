package com.norvino.voicegroup.chat.data.task

/** A job for the group chat's database (MessageTask, SessionTask, UserTask). */
abstract class BaseTask
