// Stand-in for the live SDK's video-effect renderer (not available): the renderer a chosen sticker is drawn with; no effect engine runs here.
package tv.athena.live.component.videoeffect.render

class EffectRender
