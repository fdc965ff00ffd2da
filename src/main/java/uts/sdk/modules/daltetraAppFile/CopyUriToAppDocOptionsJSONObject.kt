/*
 * Carries a URI copy request's source uri, destination directory, and success, fail and complete
 * callbacks, all nullable.
 */
package uts.sdk.modules.daltetraAppFile

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class CopyUriToAppDocOptionsJSONObject : UTSJSONObject() {
  var success: UTSCallback? = null
  var fail: UTSCallback? = null
  var complete: UTSCallback? = null
  var uri: String? = null
  var destDir: String? = null
}
