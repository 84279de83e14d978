package ai.belreria.render.format.notebook

/** A rendered output shown beneath a code cell. */
public sealed interface Output {
  /** stdout (`isError = false`) or stderr (`isError = true`) text. */
  public data class Stream(val text: String, val isError: Boolean) : Output

  /** Plain-text result (`text/plain` from `execute_result` / `display_data`). */
  public data class Text(val text: String) : Output

  /** HTML result. */
  public data class Html(val html: String) : Output

  /** An embedded image. [base64] is the base64 payload with whitespace removed. */
  public data class Image(val mime: String, val base64: String) : Output

  /** A kernel traceback; [traceback] is the newline-joined lines. */
  public data class Error(val name: String, val value: String, val traceback: String) : Output
}
