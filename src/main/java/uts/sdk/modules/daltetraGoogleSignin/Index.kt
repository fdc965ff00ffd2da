/*
 * Exposes Google sign-in to script. isGmsAvailableByJs delegates through isGmsAvailable to
 * GoogleSignInNative. signInByJs passes serverClientId to signInKotlin, turns the SignInSuccess or
 * SignInFail into a Map, and calls success or fail, then complete, with that map.
 */
package uts.sdk.modules.daltetraGoogleSignin

import io.dcloud.uts.Map

fun isGmsAvailable(): Boolean {
    return GoogleSignInNative.isGmsAvailableKotlin()
}

fun isGmsAvailableByJs(): Boolean {
    return isGmsAvailable()
}

private fun toSuccessMap(result: GoogleSignInNative.SignInSuccess): Map<String, Any?> {
    val map = Map<String, Any?>()
    map["idToken"] = result.idToken
    // userId, email, displayName and photoUrl may be null, but their keys are still set.
    map["userId"] = result.userId
    map["email"] = result.email
    map["displayName"] = result.displayName
    map["photoUrl"] = result.photoUrl
    return map
}

private fun toFailMap(error: GoogleSignInNative.SignInFail): Map<String, Any?> {
    val map = Map<String, Any?>()
    map["errCode"] = error.errCode
    map["errMsg"] = error.errMsg
    return map
}

/**
 * Trigger the native Google Sign-In UI and resolve the Google idToken.
 */
fun signInByJs(options: GoogleSignInOptionsJSONObject) {
    // A blank serverClientId is not checked here; signInKotlin rejects it with 102 through the
    // fail path.
    GoogleSignInNative.signInKotlin(
        options.serverClientId,
        { result ->
            val data = toSuccessMap(result)
            options.success?.invoke(data)
            options.complete?.invoke(data)
        },
        { error ->
            val data = toFailMap(error)
            options.fail?.invoke(data)
            options.complete?.invoke(data)
        }
    )
}
