// Stand-in for the live SDK's video-effect component (not available): the interface the room looks up.
package tv.athena.live.component.videoeffect

interface IVideoEffectService {
    fun register()
    fun unRegister()
    fun deInit()
}
