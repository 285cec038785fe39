package dynamicscene

import com.norvino.queue.scene.IScene

/** The moments' screens. */
class DynamicCommonScene : IScene

/** The post detail page. */
class DynamicDetailScene : IScene
