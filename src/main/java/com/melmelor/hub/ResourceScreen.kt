/*
 * Draws the resource library screen in Compose and picks one of three views from the model: a
 * silent-reconnect view when authenticated but no library is loaded, a login form when neither
 * holds, or the library itself with storage usage, an active download, finished files and
 * unfinished uploads. Saving a file may pass through two activity-result launchers: below Android
 * Q without write permission it asks for the permission first, then opens the save launcher. The
 * pending file ids live in rememberSaveable, so each callback can look the file up again by id
 * after the activity is recreated. Deletes wait in pendingDelete until the dialog confirms them,
 * ResourceCard draws one entry, and resourceSize formats byte counts.
 */
package com.melmelor.hub

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date
import java.util.Locale

@Composable
fun ResourceScreen(model: ResourceModel) {
    // The credentials use plain remember, so they survive recomposition but are reset if the
    // activity is recreated, unlike the two saveable ids below.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The entry awaiting delete confirmation; while it is non-null the AlertDialog at the end of
    // the screen is shown.
    var pendingDelete by remember {
        mutableStateOf<ResourceFile?>(null)
    }
    // Holds the id of the file whose save launcher is open. It is saveable and holds an id rather
    // than the object, so the result callback can find the file again in the current library.
    var saveFileId by rememberSaveable {
        mutableStateOf<String?>(null)
    }
    var permissionFileId by rememberSaveable {
        mutableStateOf<String?>(null)
    }
    // A null uri means no document was chosen. If the file is no longer in the library when the
    // result arrives, the returned uri goes to model.discardDocument instead of model.download.
    val saveLauncher = rememberLauncherForActivityResult(SaveResource()) { uri ->
        val file = model.library?.files?.firstOrNull { it.id == saveFileId }
        // Cleared before dispatching, so a later result cannot match a stale id.
        saveFileId = null
        when {
            uri == null -> Unit
            file != null -> model.download(file, uri)
            else -> model.discardDocument(uri)
        }
    }
    val context = LocalContext.current
    // The grant result is not inspected: if the remembered file is still in the library, the save
    // launcher opens next.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { _ ->
        val file = model.library?.files
            ?.firstOrNull { it.id == permissionFileId }
        permissionFileId = null
        file?.let {
            saveFileId = it.id
            saveLauncher.launch(it)
        }
    }
    // A back press always goes to model.leave rather than to the default back handling.
    BackHandler { model.leave() }
    val snackbarHostState = remember { SnackbarHostState() }
    // Keyed on the message text. showSnackbar suspends until the snackbar is dismissed or times
    // out, and only then is the message cleared. A blank message shows nothing.
    LaunchedEffect(model.message) {
        if (model.message.isNotBlank()) {
            snackbarHostState.showSnackbar(model.message)
            model.clearMessage()
        }
    }
    // Keyed on the boolean, so this runs only when a library appears or goes away. Once a library
    // is loaded, the typed password is wiped from the form state.
    LaunchedEffect(model.library != null) {
        if (model.library != null) password = ""
    }
    Scaffold(
        topBar = {
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(start = 24.dp, top = 10.dp, end = 14.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The handler is rebuilt only when the model instance changes. The Unit key below
                // keeps its gesture coroutine from restarting on each recomposition.
                val titleHandler = remember(model) {
                    ResourceScreenTapHandler(model)
                }
                Text(
                    "MelmeLor",
                    Modifier
                        .weight(1f)
                        .pointerInput(Unit, titleHandler)
                        .padding(vertical = 12.dp),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = (-.6).sp
                )
                if (model.library != null) {
                    // Refresh is disabled while the model is busy. Logout stays available at all
                    // times.
                    IconButton(onClick = model::refresh, enabled = !model.busy) { Icon(Icons.Default.Refresh, "刷新") }
                    IconButton(onClick = model::logout) { Icon(Icons.AutoMirrored.Filled.ExitToApp, "退出登录") }
                }
            }
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        LazyColumn(
            Modifier.fillMaxSize().padding(padding).imePadding(),
            contentPadding = PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            val library = model.library
            // Checked before the plain login branch: a kept session without a library shows a
            // connecting state instead of the form.
            if (library == null && model.authenticated) {
                item { Text("资源库正在静默连接", fontWeight = FontWeight.SemiBold) }
                item {
                    if (model.busy) {
                        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            CircularProgressIndicator()
                            Text("正在打开资源库…")
                        }
                    } else {
                        Text(
                            "暂时无法连接资源库，登录状态已保留。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
                // Retry and logout appear only once the connection attempt is no longer busy.
                if (!model.busy) {
                    item {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            Button(onClick = model::refresh) {
                                Text("重试", fontSize = 16.sp)
                            }
                            TextButton(onClick = model::logout) {
                                Text("退出登录", fontSize = 16.sp)
                            }
                        }
                    }
                }
            } else if (library == null) {
                item { Text("登录资源库", fontWeight = FontWeight.SemiBold) }
                item {
                    OutlinedTextField(
                        email,
                        { email = it },
                        Modifier.fillMaxWidth(),
                        enabled = !model.busy,
                        label = { Text("邮箱") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                        singleLine = true,
                    )
                }
                item {
                    OutlinedTextField(
                        password,
                        { password = it },
                        Modifier.fillMaxWidth(),
                        enabled = !model.busy,
                        label = { Text("密码") },
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                    )
                }
                item {
                    // Email must be non-blank, but a password only has to be non-empty, so a
                    // password made of spaces still enables the button.
                    val ready = !model.busy && email.isNotBlank() && password.isNotEmpty()
                    Button(
                        onClick = { model.login(email, password) },
                        Modifier.fillMaxWidth(),
                        enabled = ready
                    ) { Text(if (model.busy) "正在验证…" else "登录资源库") }
                }
                item { Text("保持登录", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            } else {
                item { Text("资源库", fontWeight = FontWeight.SemiBold) }
                item {
                    Card(
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        Column(Modifier.padding(20.dp), Arrangement.spacedBy(12.dp)) {
                            Text("存储空间", fontWeight = FontWeight.SemiBold)
                            Text(
                                "${resourceSize(library.used)} / ${resourceSize(library.quota)}",
                                fontSize = 24.sp,
                            )
                            // Reserved upload bytes count toward the bar along with used bytes.
                            // For example, used 600 MB plus reserved 200 MB against a 1 GB quota
                            // gives 0.8. coerceIn keeps the fraction within 0 to 1.
                            LinearProgressIndicator(
                                { ((library.used + library.reserved).toFloat() / library.quota).coerceIn(0f, 1f) },
                                Modifier.fillMaxWidth(),
                            )
                            // The reservation suffix is added only when some bytes are reserved.
                            Text(
                                "可用 ${resourceSize(library.available)}" + if (library.reserved > 0) " · 上传预留 ${resourceSize(library.reserved)}" else "",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                fontSize = 12.sp,
                            )
                        }
                    }
                }
                // This card exists only while a download is active. progress is a 0 to 1 fraction
                // and the percentage truncates, so 0.427 shows 42%.
                model.downloading?.let { file ->
                    item {
                        Card {
                            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                Text("正在保存：${file.name}")
                                LinearProgressIndicator({ model.progress }, Modifier.fillMaxWidth())
                                Text("${(model.progress * 100).toInt()}% · 可以切换到其他软件，下载会继续", fontSize = 12.sp)
                                TextButton(onClick = model::cancelDownload) { Text("停止下载") }
                            }
                        }
                    }
                }
                // The generic update note is hidden during a download so that the download card
                // alone reports activity.
                if (model.busy && model.downloading == null) {
                    item { Text("正在更新资源库…", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                }
                item { Text("已上传资源 · ${library.files.size}", fontWeight = FontWeight.SemiBold) }
                if (library.files.isEmpty()) item { Text("暂无可下载的资源", color = MaterialTheme.colorScheme.onSurfaceVariant) }
                // Items are keyed by id so that rows keep their identity when the list changes.
                items(library.files, key = { it.id }) { file ->
                    ResourceCard(
                        file,
                        false,
                        model.busy,
                        {
                            pendingDelete = file
                        },
                    ) {
                        // Before Android 10 (Q), the file id is remembered and write permission is
                        // requested first when not yet granted. Otherwise the save launcher opens
                        // at once.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q && context
                                .checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                            android.content.pm.PackageManager.PERMISSION_GRANTED
                        ) {
                            permissionFileId = file.id
                            permissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        } else {
                            saveFileId = file.id
                            saveLauncher.launch(file)
                        }
                    }
                }
                if (library.uploads.isNotEmpty()) {
                    item { Text("未完成上传 · ${library.uploads.size}", fontWeight = FontWeight.SemiBold) }
                    item {
                        Text(
                            "未完成的上传会被自动清理；上传不占总容量，只预留可用空间。",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                        )
                    }
                    // Unfinished uploads are drawn as pending cards. They get no save button, so
                    // the download action is an empty lambda.
                    items(library.uploads, key = { it.id }) { file ->
                        ResourceCard(
                            file,
                            true,
                            model.busy,
                            {
                                pendingDelete = file
                            },
                        ) {}
                    }
                }
            }
        }
    }
    // The dialog sits outside the Scaffold. Both buttons and an outside tap clear pendingDelete.
    // Confirming clears it before calling model.delete, so the dialog closes whether or not the
    // delete succeeds. A blank sha256 switches the title to the cancel-upload wording.
    pendingDelete?.let { file ->
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        pendingDelete = null
                        model.delete(file)
                    },
                ) { Text("删除") }
            },
            dismissButton = { TextButton(onClick = { pendingDelete = null }) { Text("取消") } },
            title = { Text(if (file.sha256.isBlank()) "取消上传？" else "删除资源？") },
            text = { Text("将移除“${file.name}”并释放资源库空间。已下载到手机的文件不受影响。") },
        )
    }
}

/**
 * Draws one library entry with its name, its size and either the bytes uploaded so far (when
 * pending) or the creation time. The creation time is read as epoch milliseconds and shown in the
 * default locale's short date-time style. For pending entries the delete button reads as
 * cancel-upload and the save button is left out. Both buttons are disabled while busy.
 */
@Composable
internal fun ResourceCard(
    file: ResourceFile,
    pending: Boolean,
    busy: Boolean,
    onDelete: () -> Unit,
    onDownload: () -> Unit,
) {
    Card(colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(file.name, fontWeight = FontWeight.SemiBold)
            // Kotlin parses the if-expression as the right operand of the plus, so the separator
            // always comes before whichever detail is chosen.
            val detail = "${resourceSize(file.size)} · " + if (pending) {
                "已上传 ${resourceSize(file.offset)}"
            } else {
                DateFormat
                    .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
                    .format(Date(file.created))
            }
            Text(
                detail,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
                TextButton(onDelete, enabled = !busy) { Text(if (pending) "取消上传" else "删除") }
                if (!pending) FilledTonalButton(onClick = onDownload, enabled = !busy) {
                    Text("保存到本地", fontSize = 16.sp)
                }
            }
        }
    }
}

/**
 * Uses decimal units (powers of 1000) and Locale.US, so the decimal separator is always a dot. For
 * example, 2_345_678_901 gives "2.35 GB", 1_500_000 gives "1.5 MB" and 512 gives "0.5 KB".
 * Anything below one million bytes, including zero and negative values, takes the KB branch.
 */
fun resourceSize(bytes: Long): String = when {
    bytes >= 1_000_000_000L -> String.format(Locale.US, "%.2f GB", bytes / 1_000_000_000.0)
    bytes >= 1_000_000L -> String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0)
    else -> String.format(Locale.US, "%.1f KB", bytes / 1_000.0)
}
