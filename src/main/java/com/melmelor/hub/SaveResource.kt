package com.melmelor.hub

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

/**
 * The system's create-document picker for one file, titled with its name and typed with its media
 * type; gives the chosen document, or null when cancelled.
 */
class SaveResource : ActivityResultContract<ResourceFile, Uri?>() {
    override fun createIntent(context: Context, input: ResourceFile): Intent =
        Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.mediaType)
            .putExtra(Intent.EXTRA_TITLE, input.name)

    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        intent?.data?.takeIf { resultCode == Activity.RESULT_OK }
}
