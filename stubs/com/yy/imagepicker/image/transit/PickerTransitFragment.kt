// Stand-in for the image picker SDK (not available): the headless fragment through which a pick's
// activity result passes on its way back to the picker.
package com.yy.imagepicker.image.transit

import androidx.fragment.app.Fragment

class PickerTransitFragment : Fragment()
