/*
 * Names the pane's tabs, each paired with its displayed label.
 */
package ai.belreria.render.ui

internal enum class PaneTab(val label: String) {
    Files("Files"),
    Search("Search"),
    Recent("Recent"),
}
