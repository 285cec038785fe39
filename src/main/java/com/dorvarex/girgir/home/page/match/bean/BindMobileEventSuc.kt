package com.dorvarex.girgir.home.page.match.bean

/** Posted once the user has bound a phone number. */
class BindMobileEventSuc
