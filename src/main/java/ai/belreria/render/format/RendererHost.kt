package ai.belreria.render.format

/** Host context every renderer Render call receives. Events such as
 * link clicks and find totals go back via the callbacks. */
interface RendererHost {
    /** Reading column max width in dp. */
    val readingWidthDp: Int

    /** Find-bar query + active-match index. */
    val find: FindRequest?

    /** If set, scroll to this line then call [onTargetLineConsumed]. */
    val targetLine: Int?

    /** Renderer reports match count after running find. */
    fun onFindResults(total: Int)

    /** Renderer signals a link click; the host interprets the target. */
    fun onLink(target: String)

    /** Renderer consumed [targetLine]. */
    fun onTargetLineConsumed()

    /** Resolve a relative doc href to an absolute URI string. */
    fun resolveRelative(ref: String): String
}
