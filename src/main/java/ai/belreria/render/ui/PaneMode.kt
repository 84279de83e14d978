package ai.belreria.render.ui

/**
 * How the wide-viewport reader hosts its outline + file tree.
 *
 * - [SideBySide]: two rails left/right of the content column.
 * - [Overlay]: a single floating sidebar toggled by an icon button,
 *   floating over the scroll area.
 */
enum class PaneMode {
    SideBySide,
    /**
     * One sidebar holds both the outline and the file tree.
     */
    Overlay,
}
