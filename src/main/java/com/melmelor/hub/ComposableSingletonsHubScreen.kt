/*
 * Holds the hub screen's fixed composable pieces as lambdas in object-level vals, so each lambda
 * is created once and the same instance is reused on every recomposition. The receiver type
 * decides which slot a piece fits. LazyItemScope pieces go into lazy list items, RowScope pieces
 * into button content, and the ones without a receiver into icon or title slots. None of them
 * reads state, so all their text and styling stays constant.
 */
package com.melmelor.hub

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsHubScreen {
    /**
     * The string is the icon's content description, which screen readers announce, and the tint
     * uses the same Muted colour as the secondary texts below.
     */
    internal val aboutIcon: @Composable () -> Unit =
        {
            Icon(
                Icons.Outlined.Info,
                "关于 MelmeLor",
                tint = Muted,
            )
        }
    /**
     * The column only stacks the two texts. The negative letter spacing of -0.5sp tightens the
     * 27sp heading, and its 36sp line height leaves 9sp of leading.
     */
    internal val welcomeHeader: @Composable LazyItemScope.() -> Unit =
        {
            Column(
                modifier = Modifier.padding(top = 25.dp, bottom = 15.dp),
                verticalArrangement = Arrangement.Top,
            ) {
                Text(
                    text = "你的应用，都在这里。",
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 27.sp,
                    lineHeight = 36.sp,
                    letterSpacing = (-0.5).sp,
                )
                Text(
                    modifier = Modifier.padding(top = 9.dp),
                    text = "发现喜欢的工具，随时保持更新。",
                    color = Muted,
                    fontSize = 13.sp,
                )
            }
        }
    /**
     * fillMaxWidth lets the note span the whole item width, with 14dp of padding above and below.
     */
    internal val footerNote: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
                text = "小工具，陪你把日常慢慢整理好。",
                color = Muted,
                fontSize = 11.sp,
            )
        }
    /**
     * This is the same label as aboutDoneLabel, but the two are kept separate, so changing one
     * leaves the other untouched.
     */
    internal val doneLabel: @Composable RowScope.() -> Unit =
        {
            Text("完成")
        }
    internal val aboutDialogIcon: @Composable () -> Unit =
        {
            AppIcon("melmelor", 64)
        }
    internal val aboutDialogTitle: @Composable () -> Unit =
        {
            Text("MelmeLor")
        }
    internal val websiteLabel: @Composable RowScope.() -> Unit =
        {
            Text("打开网页下载入口")
        }
    internal val aboutDoneLabel: @Composable RowScope.() -> Unit =
        {
            Text("完成")
        }
    /**
     * Unlike the other button labels here, this one sets 11sp explicitly, so it renders smaller
     * than labels that keep the button's own text style.
     */
    internal val cancelLabel: @Composable RowScope.() -> Unit =
        {
            Text(
                text = "取消",
                fontSize = 11.sp,
            )
        }
}
