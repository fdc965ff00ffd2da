package com.daltetra.collect

import android.accounts.AccountManager
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import io.dcloud.uts.UTSCallback
import java.io.File
import java.net.URLConnection
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.daltetraAppFile.CopyUriToAppDocOptionsJSONObject
import uts.sdk.modules.daltetraAppFile.PickAppFileOptionsJSONObject
import uts.sdk.modules.daltetraAppFile.copyUriToAppDocByJs
import uts.sdk.modules.daltetraAppFile.pickAppFileByJs
import uts.sdk.modules.daltetraGoogleSignin.GoogleSignInOptionsJSONObject
import uts.sdk.modules.daltetraGoogleSignin.isGmsAvailableByJs
import uts.sdk.modules.daltetraGoogleSignin.signInByJs

/**
 * The start: plays the uni-app runtime and the device under Robolectric and calls each JS-callable
 * job, printing what its callbacks get. See the README for the command.
 */
@RunWith(RobolectricTestRunner::class)
class UniAppHostExample {
  private fun printing(function: String, callback: String) = UTSCallback { args -> println("$function $callback ${args[0]}") }

  @Test
  fun run() {
    val uri = ExampleFileProvider.uriOf(File(System.getProperty("file")))
    Device.openPage()

    val picked = CountDownLatch(1)
    pickAppFileByJs(PickAppFileOptionsJSONObject().apply {
      mimeType = System.getProperty("mimeType")
      destDir = System.getProperty("destDir")
      success = printing("pickAppFileByJs", "success")
      fail = printing("pickAppFileByJs", "fail")
      complete = UTSCallback { args -> println("pickAppFileByJs complete ${args[0]}"); picked.countDown() }
    })
    Device.answer(Activity.RESULT_OK) { Intent().setData(uri) }
    picked.await(10, TimeUnit.SECONDS)

    copyUriToAppDocByJs(CopyUriToAppDocOptionsJSONObject().apply {
      this.uri = uri.toString()
      destDir = System.getProperty("destDir")
      success = printing("copyUriToAppDocByJs", "success")
      fail = printing("copyUriToAppDocByJs", "fail")
      complete = printing("copyUriToAppDocByJs", "complete")
    })

    println("isGmsAvailableByJs ${isGmsAvailableByJs()}")
    Device.installPlayServices()
    println("isGmsAvailableByJs ${isGmsAvailableByJs()}")

    signInByJs(GoogleSignInOptionsJSONObject().apply {
      serverClientId = System.getProperty("serverClientId", "")
      success = printing("signInByJs", "success")
      fail = printing("signInByJs", "fail")
      complete = printing("signInByJs", "complete")
    })
    if (shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null) {
      Device.answer(Activity.RESULT_OK) { Device.account(it, System.getProperty("email")) }
    }
  }
}

/** The device's part: the page activity, the started activities, Play services and the account chooser. */
object Device {
  fun openPage(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

  fun installPlayServices() {
    shadowOf(RuntimeEnvironment.getApplication().packageManager)
      .installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
  }

  /**
   * Builds the activity that the page started from the started intent, as Android would, and
   * answers the intent that it starts for result with [resultCode] and the data [answer] gives.
   */
  fun answer(resultCode: Int, answer: (Intent) -> Intent?): Activity {
    val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(started.component!!.className) as Class<out Activity>
    val activity = Robolectric.buildActivity(type, started).create().get()
    val request = shadowOf(activity).nextStartedActivity
    shadowOf(activity).receiveResult(request, resultCode, answer(request))
    return activity
  }

  /** The account chooser's answer: the account of [email], with an unsigned id token for the requested server client id. */
  fun account(request: Intent, email: String): Intent {
    val id = UUID.nameUUIDFromBytes(email.toByteArray()).toString()
    val claims = JSONObject(mapOf("aud" to request.getStringExtra("serverClientId"), "sub" to id, "email" to email))
    val encoder = Base64.getUrlEncoder().withoutPadding()
    val idToken = listOf("""{"alg":"none"}""", claims.toString()).joinToString(".", postfix = ".") {
      encoder.encodeToString(it.toByteArray())
    }
    return Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, email).putExtra("id", id).putExtra("idToken", idToken)
  }
}

/**
 * Serves files as content://example.files/<absolute path>: display name the file's name (or the
 * query parameter "name"), MIME type guessed from the file's name, content the file's bytes.
 */
class ExampleFileProvider : ContentProvider() {
  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(uri.getQueryParameter("name") ?: file(uri).name)) }

  override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(file(uri).name)

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
    ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)

  override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()

  override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()

  override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = throw UnsupportedOperationException()

  private fun file(uri: Uri) = File(uri.path!!)

  companion object {
    private const val AUTHORITY = "example.files"

    /** Registers the provider and gives the content URI of [file], shown as [name] when given. */
    fun uriOf(file: File, name: String? = null): Uri {
      Robolectric.setupContentProvider(ExampleFileProvider::class.java, AUTHORITY)
      val builder = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath)
      if (name != null) builder.appendQueryParameter("name", name)
      return builder.build()
    }
  }
}
