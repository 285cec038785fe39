package bean

import com.dorvarex.girgir.personal.bean.SwitchBizType
import com.dorvarex.girgir.repository.SettingRepository

/** One row of the common settings page: a switch with its texts, or a text row. */
class PersonalCommonSettingBean {
    /** The state the row shows (changed by a tap before the server has it). */
    var isOpen = false
    var bizType: SwitchBizType = SwitchBizType.MATCHMAKER_TEXT
    var title = ""
    var content = ""
    var warnTitle = ""
    var warnContent = ""
    var warnConfirm = ""
    var needConfirm = false
    var switchVisible = true

    /** The state the server last stored. */
    val serverOpen: Boolean get() = SettingRepository.isOpen(bizType)
}
