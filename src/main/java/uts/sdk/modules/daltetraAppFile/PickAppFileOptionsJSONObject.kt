package uts.sdk.modules.daltetraAppFile

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Options for picking a file and copying it into the app document dir.
 */
open class PickAppFileOptionsJSONObject : UTSJSONObject() {

    open var mimeType: String? = null

    open var destDir: String? = null

    open var success: UTSCallback? = null

    open var fail: UTSCallback? = null

    open var complete: UTSCallback? = null
}
