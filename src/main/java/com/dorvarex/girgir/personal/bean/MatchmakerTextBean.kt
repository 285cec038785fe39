package com.dorvarex.girgir.personal.bean

/** The COMMON_SETTING_MATCHMAKER_TEXT config: the matchmaker note shown to men and to women. */
class MatchmakerTextBean {
    var male_matchmaker_text: String = ""
    var female_matchmaker_text: String = ""
}
