/*
 * Checks whether any window listed by DesktopSources has the given id.
 */
package pro.norritix.shared

fun isSharedWindowOpen(id: Long): Boolean = DesktopSources.windows().any { it.id == id }
