/*
 * Checks under Robolectric that the application's onCreate deletes three www cache directories
 * when the version code in the preferences "plc_www_cache_cleaner" differs from the current one,
 * then stores the current one. When the two codes already match, onCreate leaves the directories
 * in place. The test first stages an upgrade and then runs onCreate a second time with the code
 * already current.
 */
package com.daltetra.collect

import android.content.Context
import android.os.Environment
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DalteTraApplicationTest {
  @Test
  fun onCreateClearsTheWwwCachesOnAnUpgradeAndKeepsThemOtherwise() {
    val app = RuntimeEnvironment.getApplication()
    assertEquals(DalteTraApplication::class.java, app.javaClass)
    assertEquals("com.daltetra.collect", app.packageName)
    val prefs = app.getSharedPreferences("plc_www_cache_cleaner", Context.MODE_PRIVATE)
    // The host's first onCreate stored the manifest's versionCode.
    assertEquals(1, prefs.getInt("last_version_code", -1))
    val caches = listOf(
      File(Environment.getExternalStorageDirectory(), "Android/data/com.daltetra.collect/apps/__UNI__YOUR_APP_ID"),
      File(app.filesDir, "apps/__UNI__YOUR_APP_ID"),
      File(app.applicationInfo.dataDir, "apps")
    )
    fun createCaches() = caches.forEach { File(it, "www/index.html").apply { parentFile!!.mkdirs() }.writeText("<html/>") }

    createCaches()
    // Storing 0 makes the stored code differ from the current 1, which onCreate must treat as an
    // upgrade.
    prefs.edit().putInt("last_version_code", 0).commit()
    app.onCreate()
    assertEquals(listOf(false, false, false), caches.map { it.exists() })
    assertEquals(1, prefs.getInt("last_version_code", -1))

    createCaches()
    app.onCreate()
    assertEquals(listOf(true, true, true), caches.map { it.exists() })
  }
}
