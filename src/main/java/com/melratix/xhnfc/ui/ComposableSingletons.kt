/*
 * Holds Compose UI fragments as top-level lambda values, so each is built once and the same
 * instance goes to every call site rather than a new lambda per recomposition. The header and
 * warning surface take LazyItemScope receivers, fitting a lazy list item slot, while the clear
 * label takes RowScope, fitting a row content slot such as a button's. The warning surface reuses
 * the warning text lambda as its content.
 */
package com.melratix.xhnfc.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.melratix.xhnfc.ui.theme.NfcAmber

/** Header labels — cached singleton. */
internal val headerLambda: @Composable LazyItemScope.() -> Unit =
    @Composable {
        // Title and subtitle are stacked with a 4 dp gap. The subtitle says the screen only reads
        // card type, UID and accessible sectors.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = "门禁卡识别",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = "只读取卡片类型、UID 和可访问扇区，不修改卡片内容",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

/** Warning text — cached singleton. */
internal val warningTextLambda: @Composable () -> Unit =
    @Composable {
        // The padding is on the text, not the Surface, so the 14 dp inset falls inside the amber
        // border.
        Text(
            text = "此页面为只读工具，不写入普通数据块、制造商块、硬件 UID、密钥或访问控制位。加密扇区可能无法读取。",
            modifier = Modifier.padding(14.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

/** Warning surface — cached singleton. */
internal val warningSurfaceLambda: @Composable LazyItemScope.() -> Unit =
    @Composable {
        // Fill and border use the same amber at 8% and 24% alpha, so the outline shows stronger
        // than the tint.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.large,
            color = NfcAmber.copy(alpha = 0.08f),
            border = BorderStroke(1.dp, NfcAmber.copy(alpha = 0.24f)),
            content = warningTextLambda,
        )
    }

/** Clear button label — cached singleton. */
internal val clearButtonLabelLambda: @Composable RowScope.() -> Unit =
    @Composable {
        // contentDescription is null because the text after it already labels the action.
        Icon(Icons.Rounded.DeleteOutline, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.size(6.dp))
        Text("清除当前卡片数据")
    }
