package scene

import com.norvino.queue.scene.IScene

/** The login page's scene. */
class LoginScene : IScene
