package uts.sdk.modules.daltetraAppFile

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Activity that opens the file picker.
 *
 * Result is forwarded to [FileCopyNative.completePick], then `this.finish()`.
 */
class FilePickerActivity : Activity() {
    private var destDir: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mimeType = intent.getStringExtra(EXTRA_MIME_TYPE) ?: "*/*"
        // destDir is read before the recreation check, so a recreated instance still has it when
        // the picker result arrives.
        destDir = intent.getStringExtra(EXTRA_DEST_DIR)
        // A recreated activity still waits for the picker that it started before.
        if (savedInstanceState != null) return
        try {
            startActivityForResult(FileCopyNative.buildPickIntent(mimeType), RC_PICK)
        } catch (e: Exception) {
            FileCopyNative.cancelPick(
                FileCopyNative.CopyFail(
                    107,
                    e.message ?: "Unable to open file picker"
                )
            )
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RC_PICK) {
            FileCopyNative.completePick(this, resultCode, data, destDir)
        }
        // finish runs for every request code, so the activity closes after the first result even
        // when the code is not RC_PICK.
        finish()
    }

    companion object {
        const val EXTRA_MIME_TYPE: String = "mimeType"
        const val EXTRA_DEST_DIR: String = "destDir"
        private const val RC_PICK: Int = 5262406
    }
}
