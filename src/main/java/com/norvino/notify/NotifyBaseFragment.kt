package com.norvino.notify

import androidx.fragment.app.Fragment

/** The content of an in-app notification. */
open class NotifyBaseFragment : Fragment()
