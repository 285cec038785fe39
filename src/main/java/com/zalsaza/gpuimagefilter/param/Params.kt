/*
 * Gives each filter kind its own parameter class. All of them share just the id and the JSON
 * config string of FilterParam, which callers set directly as public fields.
 */
package com.zalsaza.gpuimagefilter.param

/** A filter's parameter set: its id within the filter and its JSON settings. */
open class FilterParam {
    @JvmField
    var id = 0
    @JvmField
    var config: String? = null
}

/**
 * None of these adds a field, so a parameter set's kind is known only by its class.
 */
class AnimationParam : FilterParam()
class BeautyParam : FilterParam()
class ColorParam : FilterParam()
class EffectParam : FilterParam()
class FrameParam : FilterParam()
class GroupParam : FilterParam()
class JsonParam : FilterParam()
class LutParam : FilterParam()
class MaskParam : FilterParam()
class MusicParam : FilterParam()
class BasketBallParam : FilterParam()
class GameParam : FilterParam()
class OverlayParam : FilterParam()
class ParticleParam : FilterParam()
class RepeatParam : FilterParam()
class ShaderParam : FilterParam()
class ShapeParam : FilterParam()
class SkillQueryParam : FilterParam()
class SpeedParam : FilterParam()
class StickerParam : FilterParam()
class TextParam : FilterParam()
class TransitionParam : FilterParam()
class ResizeParam : FilterParam()
class WatermarkParam : FilterParam()
