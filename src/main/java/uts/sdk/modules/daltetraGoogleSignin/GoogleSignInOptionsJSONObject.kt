package uts.sdk.modules.daltetraGoogleSignin

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

/**
 * Options for signing in with Google on Android.
 */
open class GoogleSignInOptionsJSONObject : UTSJSONObject() {

    /**
     * lateinit: reading it before it is set throws, and signInByJs reads it unconditionally.
     */
    open lateinit var serverClientId: String

    open var success: UTSCallback? = null

    open var fail: UTSCallback? = null

    open var complete: UTSCallback? = null
}
