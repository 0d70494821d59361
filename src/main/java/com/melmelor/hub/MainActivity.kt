package com.melmelor.hub

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * The app's start: the hub screen, or the resource library while its hidden mode is on.
 */
class MainActivity : ComponentActivity() {
    private val hubModel: HubModel by viewModels()
    private val resourceModel: ResourceModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleScope.launch { for (request in hubModel.installs) install(request) }
        setContent {
            HubTheme {
                if (resourceModel.visible) ResourceScreen(resourceModel)
                else HubScreen(hubModel, ::open, ::website, onHidden = resourceModel::enter)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        resourceModel.foreground()
    }

    override fun onResume() {
        super.onResume()
        // Back from the system installer, the versions may have changed.
        hubModel.readInstalled()
    }

    override fun onStop() {
        resourceModel.background()
        super.onStop()
    }

    private fun open(app: AppRelease) {
        packageManager.getLaunchIntentForPackage(app.packageName)?.let(::startActivity)
    }

    private fun website() {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.WEBSITE_URL)))
    }

    private fun install(request: InstallRequest) {
        val uri = FileProvider.getUriForFile(this, "com.melmelor.hub.apk", request.file)
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
