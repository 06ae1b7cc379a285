/*
 * Describes toolbar entries as plain data and draws them. Icon items become tooltip-wrapped icon
 * buttons whose click hands back the item's id, and every other item is drawn as a thin vertical
 * divider. Items are built through the IconToolbarItem factory or SeparatorToolbarItem. Selected,
 * enabled and visible state come from each item, so a caller redraws by passing a new list.
 */
package dev.talratia.uikit

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

interface ToolbarItem {
    val id: String
    val enabled: Boolean
    val visible: Boolean
    /**
     * Called with the item's own id, so one handler can serve several items.
     */
    val onClick: (String) -> Unit
}

interface IconToolbarItem : ToolbarItem {
    val label: String
    val icon: ImageVector
    val selected: Boolean
}

/**
 * Shares its name with the interface so that building an item reads like a constructor call. The
 * result is a private data class, whose equality also compares the onClick lambda.
 */
fun IconToolbarItem(
    id: String,
    label: String,
    icon: ImageVector,
    onClick: (String) -> Unit,
    selected: Boolean = false,
    enabled: Boolean = true,
    visible: Boolean = true,
): IconToolbarItem = IconItem(id, label, icon, selected, enabled, visible, onClick)

private data class IconItem(
    override val id: String,
    override val label: String,
    override val icon: ImageVector,
    override val selected: Boolean,
    override val enabled: Boolean,
    override val visible: Boolean,
    override val onClick: (String) -> Unit,
) : IconToolbarItem

/**
 * Every separator has the same id and can never be clicked or hidden.
 */
class SeparatorToolbarItem : ToolbarItem {
    override val id: String = "separator"
    override val enabled: Boolean = false
    override val visible: Boolean = true
    override val onClick: (String) -> Unit = {}
}

/**
 * Holds only a list of items; Toolbar itself is given the list, not this interface.
 */
interface ToolbarState {
    val items: List<ToolbarItem>
}

/**
 * One row of icon buttons, each with its label as tooltip; hidden items are left out.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Toolbar(items: List<ToolbarItem>) {
    Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Hidden items are dropped before layout, so they take no space.
        items.filter { it.visible }.forEach { item ->
            when (item) {
                is IconToolbarItem -> TooltipArea(tooltip = {
                    Surface(elevation = 4.dp, shape = RoundedCornerShape(4.dp)) {
                        Text(item.label, Modifier.padding(6.dp), style = MaterialTheme.typography.caption)
                    }
                }) {
                    // Unselected buttons get a fully transparent background, so only a selected
                    // one shows a tinted fill.
                    val background = if (item.selected) MaterialTheme.colors.primary.copy(alpha = 0.2f) else MaterialTheme.colors.surface.copy(alpha = 0f)
                    IconButton(
                        onClick = { item.onClick(item.id) },
                        enabled = item.enabled,
                        modifier = Modifier.background(background, RoundedCornerShape(6.dp)),
                    ) {
                        Icon(
                            item.icon,
                            contentDescription = item.label,
                            tint = when {
                                // Disabled wins over selected, so a selected but disabled item is
                                // drawn faded, not in the accent colour.
                                !item.enabled -> MaterialTheme.colors.onSurface.copy(alpha = ContentAlpha.disabled)
                                item.selected -> MaterialTheme.colors.primary
                                else -> MaterialTheme.colors.onSurface
                            },
                        )
                    }
                }
                else -> Box(
                    Modifier.padding(horizontal = 6.dp).width(1.dp).height(24.dp)
                        .background(MaterialTheme.colors.onSurface.copy(alpha = 0.2f))
                )
            }
        }
    }
}
