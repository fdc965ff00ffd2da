/*
 * Tests the JS-callable jobs pickAppFileByJs and copyUriToAppDocByJs, with files served by
 * ExampleFileProvider and the picker answered through Device. Every callback lands in calls as its
 * name paired with its argument, and fail or success is always followed by complete with the same
 * map. A pick's callbacks come from a worker thread, so pick tests poll with awaitCalls, while
 * copy tests read calls as soon as the call returns.
 */
package uts.sdk.modules.daltetraAppFile

import android.app.Activity
import android.content.Intent
import com.daltetra.collect.Device
import com.daltetra.collect.ExampleFileProvider
import io.dcloud.uts.UTSCallback
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppFileTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * Copy-on-write because a pick's worker thread adds entries while the test thread reads them.
   */
  private val calls = CopyOnWriteArrayList<Pair<String, Any?>>()
  private val documents = File(app.filesDir, "choose_file")
  private var callbackThread: Thread? = null

  private fun record(callback: String) = UTSCallback { args -> callbackThread = Thread.currentThread(); calls.add(callback to args[0]) }

  /** A pick's result is copied on a worker thread: waits until its callbacks have run. */
  private fun awaitCalls(count: Int) {
    // Polls every 10 ms for up to ten seconds and returns quietly on timeout, so a missing
    // callback shows up as a failed assertion afterwards.
    val deadline = System.currentTimeMillis() + 10_000
    while (calls.size < count && System.currentTimeMillis() < deadline) Thread.sleep(10)
  }

  private fun pick(mimeType: String? = null) = pickAppFileByJs(PickAppFileOptionsJSONObject().apply {
    this.mimeType = mimeType
    success = record("success")
    fail = record("fail")
    complete = record("complete")
  })

  private fun copy(uri: String?, destDir: String? = null) = copyUriToAppDocByJs(CopyUriToAppDocOptionsJSONObject().apply {
    this.uri = uri
    this.destDir = destDir
    success = record("success")
    fail = record("fail")
    complete = record("complete")
  })

  private fun source(name: String, content: String) = File(app.cacheDir, name).apply { writeText(content) }

  /**
   * Reads errCode from the last callback's map, which is only meaningful when the job failed.
   */
  private fun lastErrCode() = (calls.last().second as Map<*, *>)["errCode"]

  @Test
  fun pickCopiesThePickedFileIntoTheAppDocuments() {
    Device.openPage()
    pick("application/pdf")
    lateinit var request: Intent
    // Keeps the intent the picker activity started, so its action and type can be checked.
    Device.answer(Activity.RESULT_OK) { request = it; Intent().setData(ExampleFileProvider.uriOf(source("report.pdf", "%PDF-1"))) }
    awaitCalls(2)

    assertEquals(Intent.ACTION_GET_CONTENT, request.action)
    assertEquals("application/pdf", request.type)
    // Size 6 is the byte count of "%PDF-1", and "_doc/choose_file" names the documents directory.
    val result = mapOf("path" to "_doc/choose_file/report.pdf", "name" to "report.pdf", "size" to 6L, "mimeType" to "application/pdf")
    assertEquals(listOf("success" to result, "complete" to result), calls)
    assertEquals("%PDF-1", File(documents, "report.pdf").readText())
    assertNotSame(Thread.currentThread(), callbackThread)
  }

  @Test
  fun copyCopiesTheUriIntoTheDestDir() {
    val destDir = File(app.filesDir, "inbox")
    // No awaitCalls here: a copy is expected to have run its callbacks before copyUriToAppDocByJs
    // returns.
    copy(ExampleFileProvider.uriOf(source("notes.txt", "hello")).toString(), destDir.path)

    // The path is absolute because destDir was given as an absolute path, and "text/plain" is the
    // type the provider guesses from ".txt".
    val result = mapOf("path" to File(destDir, "notes.txt").absolutePath, "name" to "notes.txt", "size" to 5L, "mimeType" to "text/plain")
    assertEquals(listOf("success" to result, "complete" to result), calls)
    assertEquals("hello", File(destDir, "notes.txt").readText())
  }

  @Test
  fun namesAreSanitisedGivenTheExtensionOfTheirTypeAndMadeUnique() {
    val notes = ExampleFileProvider.uriOf(source("notes.txt", "hello")).toString()
    copy(ExampleFileProvider.uriOf(source("a.txt", "a"), "../x/y:z\u0001.txt").toString())
    // "photo" has no extension, so ".png" comes from the provider's type, which it guesses from
    // "image.png".
    copy(ExampleFileProvider.uriOf(source("image.png", "png"), "photo").toString())
    copy(notes)
    // The second copy of notes.txt into the same directory must get a numbered name instead of
    // overwriting the first.
    copy(notes)

    val names = calls.filter { it.first == "success" }.map { (it.second as Map<*, *>)["name"] as String }
    assertEquals(listOf(".._x_y_z_.txt", "photo.png", "notes.txt"), names.take(3))
    assertTrue(names[3], Regex("""notes_\d+\.txt""").matches(names[3]))
  }

  @Test
  fun emptyContentFailsAndLeavesNoFile() {
    val empty = ExampleFileProvider.uriOf(source("empty.txt", ""))
    copy(empty.toString())
    // For the same empty file, a copy fails with 999, while the pick below fails with 104.
    assertEquals(999, lastErrCode())
    Device.openPage()
    pick()
    Device.answer(Activity.RESULT_OK) { Intent().setData(empty) }
    awaitCalls(4)
    assertEquals(104, lastErrCode())
    // orEmpty covers the case where the documents directory was never created.
    assertEquals(emptyList<String>(), documents.list()?.toList().orEmpty())
  }

  @Test
  fun pickFailsWithoutPageOrUriAndOnCancelAndCompletesOnce() {
    // No page activity is open yet, so the pick fails at once with 101.
    pick()
    assertEquals(101, lastErrCode())
    Device.openPage()
    pick()
    Device.answer(Activity.RESULT_CANCELED) { null }
    awaitCalls(4)
    assertEquals(106, lastErrCode())
    pick()
    // An OK answer whose intent has no data gives 103, and the picker activity is kept for the
    // late result below.
    val picker = Device.answer(Activity.RESULT_OK) { Intent() }
    awaitCalls(6)
    assertEquals(103, lastErrCode())

    // A result delivered to an already finished picker must raise no callbacks: after it, only the
    // next pick's fail and complete may follow the six earlier calls.
    FileCopyNative.completePick(picker, Activity.RESULT_OK, Intent().setData(ExampleFileProvider.uriOf(source("late.txt", "late"))), null)
    pick()
    Device.answer(Activity.RESULT_CANCELED) { null }
    awaitCalls(8)
    assertEquals(listOf("fail", "complete"), calls.drop(6).map { it.first })
  }

  @Test
  fun blankUriFailsWith102ThenCompletesWithTheSameMap() {
    copy(" ")
    val failure = mapOf("errCode" to 102, "errMsg" to "URI is required")
    assertEquals(listOf("fail" to failure, "complete" to failure), calls)
  }
}
