package ai.belreria.render.markdown

/** The GitHub alert kinds a `> [!KIND]` quote can name. */
enum class CalloutKind { NOTE, TIP, IMPORTANT, WARNING, CAUTION }
