// Stand-in for the image picker SDK (not available): what the picker offers.
package com.yy.imagepicker.image.builder

enum class Mode { PICTURE, VIDEO }
