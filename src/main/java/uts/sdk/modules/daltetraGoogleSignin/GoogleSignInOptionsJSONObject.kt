package uts.sdk.modules.daltetraGoogleSignin

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Options for signing in with Google on Android.
 */
open class GoogleSignInOptionsJSONObject : UTSJSONObject() {

    /**
     * Blank until set; signInByJs then fails with 102.
     */
    open var serverClientId: String = ""

    open var success: UTSCallback? = null

    open var fail: UTSCallback? = null

    open var complete: UTSCallback? = null
}
