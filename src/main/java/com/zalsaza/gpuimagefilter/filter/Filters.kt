package com.zalsaza.gpuimagefilter.filter

// The filter kinds FilterCenter registers by type; the effect engine that draws them is not part of this app.
class AnimationFilter
class BeautyFilter
class ColorFilter
class EffectFilter
class FrameFilter
class GroupFilter
class JsonUtil
class LutFilter
class MaskVideoFilter
class MusicFilter
class OFBasketBallGameFilter
class OFGameFilter
class OverlayFilter
class ParticleFilter
class ShaderFilter
class ShapeFilter
class SkillQueryFilter
class SpeedFilter
class StickerFilter
class TextFilter
class TransitionFilter
class WatermarkFilter

/** A filter list configuration whose new filters are numbered from [startId]. */
class PropUsedMessage(@JvmField val startId: Int)
