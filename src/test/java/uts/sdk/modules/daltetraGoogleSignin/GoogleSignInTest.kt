/*
 * Tests isGmsAvailableByJs and signInByJs. Play services count as available once the package
 * com.google.android.gms is installed. A sign-in starts from the page activity and is answered
 * through Device.answer, and its callbacks run before the answer returns. The tests check the
 * error codes for a blank client id, missing Play services, a cancel, an account without an id
 * token, and a status code passed through.
 */
package uts.sdk.modules.daltetraGoogleSignin

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import com.daltetra.collect.Device
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoogleSignInTest {
  /**
   * A plain list is enough here, because sign-in callbacks run on the test thread.
   */
  private val calls = mutableListOf<Pair<String, Map<*, *>>>()

  private fun record(callback: String) = UTSCallback { args -> calls.add(callback to args[0] as Map<*, *>) }

  private fun signIn(clientId: String) = signInByJs(GoogleSignInOptionsJSONObject().apply {
    serverClientId = clientId
    success = record("success")
    fail = record("fail")
    complete = record("complete")
  })

  private fun lastErrCode() = calls.last().second["errCode"]

  @Test
  fun playServicesAreAvailableOnceInstalled() {
    assertFalse(isGmsAvailableByJs())
    Device.installPlayServices()
    assertTrue(isGmsAvailableByJs())
  }

  @Test
  fun signInGivesTheChosenAccountWithItsIdToken() {
    Device.openPage()
    Device.installPlayServices()
    signIn("client-1")
    lateinit var request: Intent
    Device.answer(Activity.RESULT_OK) { request = it; Device.account(it, "ann@example.com") }

    assertEquals("client-1", request.getStringExtra("serverClientId"))
    assertEquals(listOf("success", "complete"), calls.map { it.first })
    val account = calls[0].second
    assertEquals("ann@example.com", account["email"])
    assertTrue(account["idToken"].toString().isNotBlank())
  }

  @Test
  fun signInFailsWithoutClientIdOrPlayServices() {
    Device.openPage()
    // Play services are not installed yet, but a blank client id gives 102, so the client id is
    // checked first.
    signIn(" ")
    assertEquals(102, lastErrCode())
    signIn("client-1")
    assertEquals(105, lastErrCode())
    assertEquals(listOf("fail", "complete", "fail", "complete"), calls.map { it.first })
  }

  @Test
  fun signInFailsOnCancelMissingIdTokenAndFailedAnswer() {
    Device.openPage()
    Device.installPlayServices()
    signIn("client-1")
    Device.answer(Activity.RESULT_CANCELED) { null }
    assertEquals(106, lastErrCode())
    signIn("client-1")
    Device.answer(Activity.RESULT_OK) { Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ann@example.com") }
    // The answer names an account but carries no "idToken" extra, which must give 110.
    assertEquals(110, lastErrCode())
    signIn("client-1")
    // An answer without an account passes its status code 7 through as errCode.
    Device.answer(Activity.RESULT_OK) { Intent().putExtra("statusCode", 7) }
    assertEquals(7, lastErrCode())
  }

  @Test
  fun resultForAnotherRequestLeavesTheSignInPending() {
    Device.openPage()
    Device.installPlayServices()
    signIn("client-1")
    // A result for a different request code is ignored: no callbacks run, and the real answer
    // below still succeeds.
    GoogleSignInNative.handleActivityResult(GoogleSignInNative.requestCode + 1, Activity.RESULT_CANCELED, null)
    assertEquals(emptyList<Any>(), calls)
    Device.answer(Activity.RESULT_OK) { Device.account(it, "ann@example.com") }
    assertEquals("success", calls.first().first)
  }
}
