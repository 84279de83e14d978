/*
 * Builds a standalone HTML page for an island by wrapping a body fragment with a stylesheet
 * derived from Theme, plus script tags for KaTeX and, when requested, Mermaid. It also adds an
 * inline script that renders the math and diagrams and reports the document height through the
 * JavaScript interface named by BRIDGE. The page function drives the whole build, calling css and
 * script. The asset paths are relative, so they resolve against whatever base URL the page is
 * loaded with.
 */
package ai.belreria.render.web

object IslandHtml {

    /** Name of the JavaScript interface that islands report their height through. */
    const val BRIDGE = "AndroidIsland"

    /**
     * Builds the HTML document for an island. KaTeX, and Mermaid when requested, are
     * referenced from the assets rather than inlined.
     */
    fun page(body: String, theme: Theme, withMermaid: Boolean): String = buildString {
        append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
        append("<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">")
        append("<link rel=\"stylesheet\" href=\"katex/katex.min.css\">")
        append("<style>").append(css(theme)).append("</style>")
        // The inline script looks for .math-inline, .math-display and pre.mermaid elements inside
        // this body, so the body must carry the TeX or diagram source as those elements' text
        // content.
        append("</head><body><div id=\"root\">").append(body).append("</div>")
        // The library tags come before the inline script, so the katex and mermaid globals already
        // exist when that script runs synchronously after #root has been parsed.
        append("<script src=\"katex/katex.min.js\"></script>")
        if (withMermaid) append("<script src=\"mermaid.min.js\"></script>")
        append("<script>").append(script(theme, withMermaid)).append("</script>")
        append("</body></html>")
    }

    /**
     * The font size is truncated to a whole pixel, so a fontScale of 1.25 gives 20px and a
     * fontScale of 1.1 gives 17.6, which becomes 17px.
     */
    fun css(theme: Theme) = """
        html, body { margin: 0; padding: 0; background: ${theme.background}; color: ${theme.foreground}; }
        body {
          font-family: -apple-system, Roboto, sans-serif;
          font-size: ${(16 * theme.fontScale).toInt()}px;
          line-height: 1.6;
          overflow-x: auto;
          -webkit-text-size-adjust: none;
        }
        #root { padding: 2px 0; }
        p { margin: 0; }
        code, pre { font-family: monospace; }
        pre { background: ${theme.codeBackground}; padding: 10px; border-radius: 8px; overflow-x: auto; }
        pre.mermaid { background: transparent; padding: 0; text-align: center; }
        pre.mermaid svg { max-width: 100%; height: auto; }
        .math-display { overflow-x: auto; overflow-y: hidden; text-align: center; padding: 4px 0; }
        .island-error {
          font-family: monospace; font-size: 12px; white-space: pre-wrap;
          color: ${theme.muted}; border-left: 3px solid ${theme.accent}; padding-left: 10px;
        }
        a { color: ${theme.accent}; }
    """.trimIndent()

    /**
     * Renders math and, optionally, Mermaid diagrams, reporting the document height to the
     * bridge whenever it may have changed.
     */
    private fun script(theme: Theme, withMermaid: Boolean) = buildString {
        // The reported height starts at -1, so the first report is always sent if the bridge
        // exists, and later reports with an unchanged height are skipped. With throwOnError false,
        // KaTeX shows parse errors itself, and the catch block only replaces the element with an
        // error box for other exceptions.
        append(
            """
(function () {
  var reported = -1;
  function report() {
    var h = Math.ceil(document.documentElement.scrollHeight);
    if (h !== reported && window.$BRIDGE) { reported = h; window.$BRIDGE.onHeight(h); }
  }
  function fail(el, message) {
    var box = document.createElement('div');
    box.className = 'island-error';
    box.textContent = message;
    el.parentNode.replaceChild(box, el);
  }
  function renderMath() {
    var nodes = document.querySelectorAll('.math-inline, .math-display');
    for (var i = 0; i < nodes.length; i++) {
      var el = nodes[i];
      var tex = el.textContent;
      try {
        katex.render(tex, el, {
          displayMode: el.className === 'math-display',
          throwOnError: false,
          output: 'html',
        });
      } catch (e) { fail(el, tex + '\n' + e.message); }
    }
  }
  renderMath();
  report();
  window.addEventListener('resize', report);
  if (document.fonts && document.fonts.ready) { document.fonts.ready.then(report); }
  setTimeout(report, 250);""".trimIndent()
        )
        // This text is added inside the same function before it closes, so it shares report and
        // fail with the math code. With three diagram blocks, pending counts down from 3 as each
        // one settles and triggers the final report when it reaches 0.
        if (withMermaid) append(
            """
                  try {
                    mermaid.initialize({
                      startOnLoad: false,
                      securityLevel: 'strict',
                      theme: ${if (theme.dark) "'dark'" else "'default'"},
                      fontFamily: 'sans-serif',
                    });
                    var blocks = document.querySelectorAll('pre.mermaid');
                    var pending = blocks.length;
                    if (pending === 0) { report(); }
                    for (var d = 0; d < blocks.length; d++) {
                      (function (el, index) {
                        var source = el.textContent;
                        mermaid.render('island-diagram-' + index, source).then(function (result) {
                          el.innerHTML = result.svg;
                          if (--pending <= 0) { report(); setTimeout(report, 120); }
                        }).catch(function (e) {
                          fail(el, source + '\n\n' + (e && e.message ? e.message : e));
                          if (--pending <= 0) { report(); }
                        });
                      })(blocks[d], d);
                    }
                  } catch (e) { report(); }
                """.trimIndent()
        )
        // The leading newline is needed because trimIndent leaves no line break after the last
        // call in the first chunk. This line closes the function that the first chunk opened.
        append("\n})();")
    }

    /** Colors and font scale used for the rendered document. */
    data class Theme(
        val dark: Boolean,
        val background: String,
        val foreground: String,
        val muted: String,
        val accent: String,
        val codeBackground: String,
        val fontScale: Float,
    )
}
