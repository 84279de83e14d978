package ai.belreria.render.format.renderers

private class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    /**
     * Looks up the item by list position; an index outside items throws.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
