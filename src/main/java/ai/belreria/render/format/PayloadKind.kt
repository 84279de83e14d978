package ai.belreria.render.format

/** What kind of payload a renderer expects from the host. */
enum class PayloadKind {
    /** Text content. */
    TEXT,

    /** Materialized file on local storage. */
    LOCAL_FILE,

    /** Raw URI source. */
    URI,
}
