/*
 * Renders an app catalog screen from a HubModel: the screen drops the hub's own package from
 * model.apps, counts the releases whose installed versionCode is lower than the catalog's, and
 * lists either those releases or all of them, depending on a tab kept in local state. Each AppCard
 * reads model.transfers and model.installed to show the download stage, and its ReleaseButton
 * sends taps to model.download, model.prepareInstall or the caller's onOpen. A details dialog and
 * a status dialog are driven by the local selected and statusOpen state. The status dialog
 * compares the hub's own catalog entry against BuildConfig and can also trigger model.refresh.
 */
package com.melmelor.hub

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.Locale

/**
 * The palette is used both by HubTheme and directly as color arguments. Muted is internal, so
 * other files in the module can use it.
 */
private val Green = Color(0xFF356955)
private val Ink = Color(0xFF263B32)
internal val Muted = Color(0xFF788078)
private val Paper = Color(0xFFF7F8F4)

/**
 * Maps the palette onto a light Material 3 scheme. Green serves as both primary and secondary, so
 * chips, buttons and the progress bar share one accent.
 */
@Composable
fun HubTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = Green,
            onPrimary = Color.White,
            primaryContainer = Color(0xFFE6EEDF),
            onPrimaryContainer = Ink,
            secondary = Green,
            secondaryContainer = Color(0xFFE6EEDF),
            onSecondaryContainer = Ink,
            background = Paper,
            surface = Color.White,
            onSurface = Ink,
            onSurfaceVariant = Muted,
            outlineVariant = Color(0xFFE4E8E1),
        ),
        content = content,
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HubScreen(
    model: HubModel,
    onOpen: (AppRelease) -> Unit,
    onWebsite: () -> Unit,
    onHidden: () -> Unit = {},
) {
    // Holds the release whose details dialog is open; null means no dialog is shown.
    var selected by remember { mutableStateOf<AppRelease?>(null) }
    var statusOpen by remember { mutableStateOf(false) }
    // The tab value is the chip label itself, so the comparisons below and the chip onClick values
    // must use identical strings. Any value other than "待更新" shows every release.
    var tab by remember { mutableStateOf("待更新") }
    val snackbar = remember { SnackbarHostState() }
    // The hub's own entry is left out of the list and the counts; it is used only by the status
    // dialog further down.
    val releases = model.apps.filterNot { it.packageName == BuildConfig.APPLICATION_ID }
    // A release counts only when it is installed and its installed code is lower. For example,
    // installed 3 against catalog 5 counts, installed 5 against 5 does not, and an app that is not
    // installed never counts.
    val updateCount = releases.count {
        val installed = model.installed[it.packageName]
        installed != null && installed.code < it.versionCode
    }
    // This uses the same predicate as updateCount, so in the pending tab the chip number matches
    // the number of cards.
    val visibleReleases = if (tab == "待更新") releases.filter {
        val installed = model.installed[it.packageName]
        installed != null && installed.code < it.versionCode
    } else releases
    // The effect is keyed on the notice, so each new notice restarts it. showSnackbar suspends
    // until the snackbar is dismissed, and only then does clearNotice run. If the notice changes
    // first, the old coroutine is cancelled before clearing, and the new notice is shown. Once
    // cleared, the null value restarts the effect, which then does nothing.
    LaunchedEffect(model.notice) {
        model.notice?.let { snackbar.showSnackbar(it); model.clearNotice() }
    }

    Scaffold(
        topBar = {
            Row(
                Modifier.fillMaxWidth().statusBarsPadding().padding(start = 24.dp, top = 10.dp, end = 14.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The title also carries pointer input built from HubTapHandler(onHidden). With
                // Unit as the key, the handler created on first composition stays installed across
                // recompositions.
                Text(
                    "MelmeLor",
                    Modifier.weight(1f).pointerInput(Unit, HubTapHandler(onHidden)).padding(vertical = 12.dp),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-0.6).sp,
                )
                // The button is disabled while model.refreshing is true, and a small spinner
                // replaces the icon, so this button cannot start another refresh until the flag
                // clears.
                IconButton(onClick = { model.refresh() }, enabled = !model.refreshing) {
                    if (model.refreshing) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    else Icon(Icons.Outlined.Refresh, "刷新软件目录", tint = Green)
                }
                // The overflow button and the status row in the bottom bar both open the same
                // status dialog.
                IconButton(onClick = { statusOpen = true }) {
                    Text("…")
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbar) },
        bottomBar = {
            Column(
                Modifier.fillMaxWidth().navigationBarsPadding().padding(horizontal = 24.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The whole status row is clickable, not just the dot or the text.
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable { statusOpen = true }) {
                    // The dot is green only when catalogStatus starts with "已连接"; any other text
                    // gives the muted dot. This ties the color to the exact prefix the model
                    // writes.
                    Box(
                        Modifier
                            .size(6.dp)
                            .background(
                                if (model.catalogStatus.startsWith("已连接")) Green else Muted,
                                CircleShape,
                            ),
                    )
                    Text(
                        model.catalogStatus,
                        fontSize = 11.sp,
                        color = Muted,
                        modifier = Modifier.padding(start = 7.dp).weight(1f),
                    )
                    // The version label reads BuildConfig.VERSION_NAME, the same value the status
                    // dialog and the footer show.
                    Text("v${BuildConfig.VERSION_NAME}", color = Muted, fontSize = 11.sp)
                }
            }
        },
        containerColor = Paper,
    ) { innerPadding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(innerPadding),
            contentPadding = PaddingValues(start = 22.dp, top = 0.dp, end = 22.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // These header items come before the release cards and keep their places when the list
            // is empty.
            item {
                Text("应用中心", Modifier.padding(top = 8.dp), fontSize = 28.sp, fontWeight = FontWeight.SemiBold, color = Ink)
            }
            item {
                Row(
                    Modifier.fillMaxWidth().padding(bottom = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Both chips show their counts in their labels: updateCount for the pending
                    // tab and releases.size for the full list.
                    FilterChip(
                        selected = tab == "待更新",
                        onClick = { tab = "待更新" },
                        label = { Text("待更新  " + updateCount, fontSize = 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = Color.Transparent,
                            selectedContainerColor = Color(0xFFE4ECDD),
                            selectedLabelColor = Green,
                        ),
                        border = null,
                    )
                    FilterChip(
                        selected = tab == "全部软件",
                        onClick = { tab = "全部软件" },
                        label = { Text("全部软件  " + releases.size, fontSize = 12.sp) },
                        colors = FilterChipDefaults.filterChipColors(
                            containerColor = Color.Transparent,
                            selectedContainerColor = Color(0xFFE4ECDD),
                            selectedLabelColor = Green,
                        ),
                        border = null,
                    )
                }
            }
            // An empty releases list means no catalog has loaded, so the text prompts a refresh. A
            // non-empty list with no visible items means every installed app is current.
            if (visibleReleases.isEmpty()) {
                item {
                    Column(Modifier.fillMaxWidth().padding(vertical = 44.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(Icons.Outlined.CheckCircle, null, Modifier.size(36.dp), tint = Green)
                        Text(if (releases.isEmpty()) "软件目录暂不可用" else "已是最新状态", Modifier.padding(top = 14.dp), fontSize = 16.sp)
                        Text(if (releases.isEmpty()) "连接网络后，点击右上角刷新。" else "已安装的应用暂无可用更新。", Modifier.padding(top = 6.dp), fontSize = 12.sp, color = Muted)
                    }
                }
            }
            // packageName is the lazy key, so it must be unique among the releases. LazyColumn
            // throws on duplicate keys. Tapping a card's body sets selected, which opens the
            // details dialog.
            items(visibleReleases, key = { it.packageName }) { app ->
                AppCard(app, model, { selected = app }, onOpen)
            }
            // The footer item always closes the list, after the empty state or the cards.
            item {
                Text(
                    "应用中心 · ${BuildConfig.VERSION_NAME}",
                    fontSize = 11.sp,
                    color = Ink,
                )
            }
        }
    }

    // The dialog stays open as long as selected is non-null. Both dismissing it and the confirm
    // button reset selected to null.
    selected?.let { app ->
        AlertDialog(
            onDismissRequest = { selected = null },
            icon = { AppIcon(app.id, 64) },
            title = { Text(app.name, fontWeight = FontWeight.SemiBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(app.description, color = Ink)
                    // The size comes from sizeText, which shows megabytes with one decimal.
                    Text("版本 ${app.versionName} · ${sizeText(app.size)}", fontSize = 12.sp)
                    Text("本次更新", color = Ink, fontWeight = FontWeight.SemiBold)
                    Text(app.notes, fontSize = 13.sp, lineHeight = 21.sp)
                    // The local version line appears only when the package is in model.installed.
                    model.installed[app.packageName]?.let { Text("本机版本 ${it.version}", fontSize = 12.sp) }
                }
            },
            confirmButton = { TextButton(onClick = { selected = null }) { Text("知道了") } },
            shape = RoundedCornerShape(28.dp),
        )
    }

    if (statusOpen) {
        // This searches the unfiltered model.apps, because the hub entry was removed from
        // releases. If the catalog has no entry for this build's package, the update lines are
        // skipped.
        val hub = model.apps.firstOrNull { it.packageName == BuildConfig.APPLICATION_ID }
        AlertDialog(
            onDismissRequest = { statusOpen = false },
            icon = { Text("✺", color = Green, fontWeight = FontWeight.SemiBold) },
            title = { Text("应用中心", fontWeight = FontWeight.SemiBold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(13.dp)) {
                    Text("应用中心 · ${BuildConfig.VERSION_NAME}", color = Ink)
                    Text("在一个地方下载、更新和打开 MelmeLor 系列应用。下载中心无需登录，各应用继续使用原有账号。", fontSize = 13.sp, lineHeight = 22.sp)
                    Text("安装时请按系统提示允许安装，并确认安装。", fontSize = 12.sp)
                    hub?.let {
                        // A catalog hub entry with a versionCode above this build's counts as
                        // newer. For example, 10 shows the update button and 9 does not.
                        Text(if (it.versionCode > BuildConfig.VERSION_CODE) "中枢有新版本 ${it.versionName}" else "中枢已是最新版本", color = Green, fontSize = 13.sp)
                        // onOpen is a no-op lambda here, so only the download and install paths of
                        // the button have an effect in this dialog.
                        if (it.versionCode > BuildConfig.VERSION_CODE) ReleaseButton(it, model) {}
                    }
                    // This is the same refresh call and refreshing guard as the top bar button,
                    // with the label switching while the check runs.
                    TextButton(onClick = { model.refresh() }, enabled = !model.refreshing) {
                        Text(if (model.refreshing) "正在检查…" else "检查更新")
                    }
                    TextButton(onClick = onWebsite) { Text("访问网站") }
                }
            },
            confirmButton = { TextButton(onClick = { statusOpen = false }) { Text("知道了") } },
            shape = RoundedCornerShape(28.dp),
        )
    }
}

/**
 * The transfer is looked up by app.key, while the installed record is looked up by packageName;
 * the two maps use different keys.
 */
@Composable
internal fun AppCard(app: AppRelease, model: HubModel, onDetails: () -> Unit, onOpen: (AppRelease) -> Unit) {
    val transfer = model.transfers[app.key]
    val installed = model.installed[app.packageName]
    Card(
        onClick = onDetails,
        shape = RoundedCornerShape(23.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(17.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AppIcon(app.id, 54)
                Column(
                    Modifier
                        .weight(1f)
                        .padding(start = 13.dp, end = 5.dp),
                ) {
                    Text(app.name, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text("${app.versionName} · ${sizeText(app.size)}", Modifier.padding(top = 5.dp), color = Muted, fontSize = 11.sp)
                }
                ReleaseButton(app, model) { onOpen(app) }
            }
            Text(app.description, Modifier.padding(top = 12.dp), color = Muted, fontSize = 12.sp, lineHeight = 19.sp)
            // A null transfer or an unrecognized stage falls to the else branch. That branch shows
            // the installed-to-catalog version line only when an update exists.
            when (transfer?.stage) {
                "verifying" -> Text("正在核对安装包与签名…", Modifier.padding(top = 9.dp), color = Muted, fontSize = 11.sp)
                "failed" -> Text(transfer.message, Modifier.padding(top = 9.dp), color = Color(0xFFA34F3A), fontSize = 11.sp, lineHeight = 17.sp)
                "downloading" -> {
                    // progress is read as a fraction between 0 and 1 through a lambda, so the bar
                    // follows the transfer's current value.
                    LinearProgressIndicator(
                        progress = { transfer.progress },
                        Modifier.fillMaxWidth().padding(top = 12.dp).height(4.dp),
                        color = Green,
                        trackColor = Color(0xFFE9EEE5),
                    )
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // A non-blank transfer message takes priority. Otherwise the text shows a
                        // percentage, truncated by toInt; for example, progress 0.426 gives "下载中
                        // 42%".
                        Text(transfer.message.ifBlank { "下载中 ${(transfer.progress * 100).toInt()}%" }, Modifier.weight(1f), color = Muted, fontSize = 11.sp)
                        // Cancelling calls model.discard, which is available only during the
                        // downloading stage.
                        TextButton(onClick = { model.discard(app) }, contentPadding = PaddingValues(horizontal = 4.dp)) { Text("取消") }
                    }
                }
                "ready" -> Text("已校验 · 点击安装后按系统提示确认", Modifier.padding(top = 9.dp), color = Green, fontSize = 11.sp)
                else -> {
                    if (installed != null && installed.code < app.versionCode) {
                        Text("本机 ${installed.version} → ${app.versionName}", Modifier.padding(top = 9.dp), color = Green, fontSize = 11.sp)
                    }
                }
            }
        }
    }
}

@Composable
private fun ReleaseButton(app: AppRelease, model: HubModel, onOpen: () -> Unit) {
    val transfer = model.transfers[app.key]
    val installedCode = model.installed[app.packageName]?.code
    // ReleaseRules.action turns the installed code (null when not installed) and the catalog code
    // into a label. The code below treats "打开" and "更新" as special values of that label.
    val installedAction = ReleaseRules.action(installedCode, app.versionCode)
    // An "打开" action overrides any transfer stage. Otherwise the transfer stage picks the label,
    // and with no transfer, or an unknown stage, the action label itself is shown.
    val label = if (installedAction == "打开") "打开" else when (transfer?.stage) {
        "downloading" -> "下载中"
        "verifying" -> "校验中"
        "ready" -> "安装"
        "failed" -> "重试"
        else -> installedAction
    }
    // The button is disabled only while downloading or verifying, which prevents a second download
    // from being started during those stages.
    val busy = label in setOf("下载中", "校验中")
    FilledTonalButton(
        onClick = { when (label) { "打开" -> onOpen(); "安装" -> model.prepareInstall(app); else -> model.download(app) } },
        Modifier.defaultMinSize(minWidth = 72.dp, minHeight = 40.dp),
        enabled = !busy,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = if (installedAction == "更新") Green else Color(0xFFEBF1E6),
            contentColor = if (installedAction == "更新") Color.White else Green,
        ),
        contentPadding = PaddingValues(horizontal = 17.dp, vertical = 8.dp),
    ) {
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
fun AppIcon(id: String, size: Int) {
    val context = LocalContext.current
    // Any id not listed here gets the hub_mark drawable, and the next block gives it the dark
    // green background.
    val iconRes = when (id) {
        "epbook" -> R.drawable.epbook_icon
        "knowledgebook" -> R.drawable.knowledgebook_icon
        "pppaw" -> R.drawable.pppaw_icon
        "energysavings" -> R.drawable.energysavings_icon
        "lifebook" -> R.drawable.lifebook_icon
        "qingxing" -> R.drawable.qingxing_icon
        "chaosbook" -> R.drawable.chaosbook_icon
        else -> R.drawable.hub_mark
    }
    val fallback: Color = when (id) {
        "epbook" -> Color(0xFFE8F5E0)
        "knowledgebook" -> Color(0xFFAABAA8)
        "pppaw" -> Color(0xFF366858)
        "energysavings" -> Color(0xFFE6F1F0)
        "lifebook" -> Color(0xFFFFFAF2)
        "qingxing" -> Color(0xFFD7E8EB)
        "chaosbook" -> Color(0xFFF2F2F2)
        else -> Color(0xFF315C4C)
    }
    // The drawable is rasterized once per iconRes into a 216 by 216 pixel bitmap, and
    // recompositions reuse it. If getDrawable returns null, the bitmap stays transparent and only
    // the fallback color shows.
    val bitmap: ImageBitmap = remember(iconRes) {
        val bmp = Bitmap.createBitmap(216, 216, Bitmap.Config.ARGB_8888)
        ContextCompat.getDrawable(context, iconRes)?.let {
            it.setBounds(0, 0, 216, 216)
            it.draw(Canvas(bmp))
        }
        bmp.asImageBitmap()
    }
    // The corner radius scales with size: 54 gives 14.04 dp, and 64 gives 16.64 dp.
    Box(Modifier.size(size.dp).clip(RoundedCornerShape((size * 0.26).dp)).background(fallback)) {
        Image(bitmap = bitmap, contentDescription = null, modifier = Modifier.fillMaxSize())
    }
}

/**
 * Divides by 1048576 (2^20) and keeps one decimal. Locale.US keeps a dot as the separator; for
 * example, 5767168 bytes gives "5.5 MB".
 */
private fun sizeText(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / 1048576.0)
