package com.norvino.voicegroup.setting.view

import android.content.Context
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.duowan.voice.family.protocol.service.FamilySvcPrivilegeThreshold.ThresholdSetting

/** One join condition of the join-condition dialog: its name and its values to choose from; [onChange] after each choice. */
class ApplyConditionItemView(context: Context, private val onChange: () -> Unit) : LinearLayout(context) {
    private var setting: ThresholdSetting? = null
    private var chosen = 0L
    private val title = TextView(context)
    private val options = RadioGroup(context).apply { orientation = HORIZONTAL }

    /** No value chosen yet. */
    val isNeedSelect get() = chosen == 0L

    /** A value other than the saved one is chosen. */
    val isModify get() = chosen != setting?.value

    init {
        orientation = VERTICAL
        addView(title)
        addView(options)
    }

    fun setData(setting: ThresholdSetting) {
        this.setting = setting
        chosen = setting.value
        title.text = setting.name
        options.removeAllViews()
        setting.optionsList.forEach { value ->
            options.addView(RadioButton(context).apply {
                id = generateViewId()
                text = value.toString()
                isChecked = value == chosen
                setOnClickListener { chosen = value; onChange() }
            })
        }
    }

    /** The condition with the chosen value, or null while none is chosen. */
    fun getData(): ThresholdSetting? = setting?.takeIf { !isNeedSelect }?.toBuilder()?.setValue(chosen)?.build()
}
