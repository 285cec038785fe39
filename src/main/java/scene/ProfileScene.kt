package scene

import com.norvino.queue.scene.IScene

/** The profile page's scene. */
class ProfileScene : IScene

/** The scenes that count as the profile page too. */
class ProfileRelatedScene : IScene
