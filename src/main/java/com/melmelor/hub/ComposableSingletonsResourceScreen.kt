/*
 * Supplies the resource library screen's constant composable pieces, each created once as an
 * object-level val so that recompositions reuse the same lambda. The icons carry content
 * descriptions for accessibility, and the RowScope pieces are button labels. The LazyItemScope
 * pieces are whole list items such as headings, hints and a loading bar. The two text lambdas
 * without a receiver suit text-field label slots. Nothing here reads state, but several pieces
 * take the theme's onSurfaceVariant colour, which is resolved at composition.
 */
package com.melmelor.hub

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsResourceScreen {
    internal val refreshIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Refresh,
                contentDescription = "刷新资源库",
            )
        }
    internal val logoutIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.Outlined.Logout,
                contentDescription = "退出登录",
            )
        }
    /**
     * Uses the same text, weight and 30sp size as the first line of loginHeader and libraryHeader.
     * The three are separate lambdas, so a style change has to be made in each one.
     */
    internal val libraryHeading: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = "资源库",
                fontWeight = FontWeight.SemiBold,
                fontSize = 30.sp,
            )
        }
    internal val retryLabel: @Composable RowScope.() -> Unit =
        {
            Text("重试")
        }
    internal val logoutLabel: @Composable RowScope.() -> Unit =
        {
            Text("退出登录")
        }
    /**
     * The 14sp subtitle with a 10dp top gap is the only difference from libraryHeader, which
     * shares the same heading.
     */
    internal val loginHeader: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = "资源库",
                fontWeight = FontWeight.SemiBold,
                fontSize = 30.sp,
            )
            Text(
                modifier = Modifier.padding(top = 10.dp),
                text = "登录专属账号，带走你的视频和文件。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
        }
    /**
     * Has no receiver, so it fits a text field's label slot, and passwordLabel below is its pair.
     */
    internal val emailLabel: @Composable () -> Unit =
        {
            Text("邮箱")
        }
    internal val passwordLabel: @Composable () -> Unit =
        {
            Text("密码")
        }
    /**
     * At 12sp this hint is smaller than the 14sp subtitles and matches uploadsHint.
     */
    internal val returnHint: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = "再次双击顶部标题可返回应用中心。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    internal val libraryHeader: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = "资源库",
                fontWeight = FontWeight.SemiBold,
                fontSize = 30.sp,
            )
            Text(
                modifier = Modifier.padding(top = 10.dp),
                text = "电脑上传，手机带走。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
        }
    internal val cancelDownloadLabel: @Composable RowScope.() -> Unit =
        {
            Text("取消下载")
        }
    /**
     * With no progress value the indicator is indeterminate, and fillMaxWidth stretches it across
     * the item.
     */
    internal val loadingBar: @Composable LazyItemScope.() -> Unit =
        {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
            )
        }
    /**
     * Uses the 14sp subtitle size rather than the 12sp hint size.
     */
    internal val emptyHint: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = "还没有资源。在电脑上传视频或文件后，点击右上角刷新即可查看。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 14.sp,
            )
        }
    internal val uploadsHint: @Composable LazyItemScope.() -> Unit =
        {
            Text(
                text = "可取消上传释放预留空间。24 小时未继续的上传会在下次访问时清理。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }
    /**
     * confirmDeleteLabel and keepLabel are plain RowScope labels with no styling of their own, so
     * they take the enclosing button's text style.
     */
    internal val confirmDeleteLabel: @Composable RowScope.() -> Unit =
        {
            Text("确认删除")
        }
    internal val keepLabel: @Composable RowScope.() -> Unit =
        {
            Text("保留")
        }
    internal val downloadLabel: @Composable RowScope.() -> Unit =
        {
            Text("下载到手机")
        }
}
