/*
 * Deletes cached DCloud app resource directories on first run or when the installed version code
 * rises, remembering the last handled code in private shared preferences. cleanIfNeeded reads the
 * code, compares it with the stored one, then builds the candidate path list and deletes each path
 * recursively before saving the new code.
 */
package com.daltetra.collect

import android.content.Context
import android.os.Build
import android.os.Environment
import java.io.File

object WwwCacheCleaner {
  private const val PREFS_NAME = "plc_www_cache_cleaner"
  private const val KEY_VERSION_CODE = "last_version_code"
  private const val APP_ID = "__UNI__YOUR_APP_ID"

  // Clears the cached DCloud www resources on first run (if any exist) and after every version upgrade.
  fun cleanIfNeeded(context: Context) {
    val currentVersionCode = currentVersionCode(context)
    // A code of zero means the package lookup threw, so nothing is deleted and nothing is
    // recorded.
    if (currentVersionCode <= 0) return

    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    val previousVersionCode = prefs.getInt(KEY_VERSION_CODE, -1)
    // The -1 default means no code was ever saved; deletion then happens only if a candidate path
    // exists.
    if (previousVersionCode < 0) {
      if (hasDcloudWwwCaches(context)) {
        clearDcloudWwwCaches(context)
      }
      prefs.edit().putInt(KEY_VERSION_CODE, currentVersionCode).apply()
      return
    }
    // The same build or a downgrade returns here, e.g. stored 5 and current 5.
    if (currentVersionCode <= previousVersionCode) return

    clearDcloudWwwCaches(context)
    prefs.edit().putInt(KEY_VERSION_CODE, currentVersionCode).apply()
  }

  private fun currentVersionCode(context: Context): Int {
    return try {
      val info = context.packageManager.getPackageInfo(context.packageName, 0)
      // toInt keeps only the lower 32 bits of longVersionCode.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
    } catch (_: Exception) {
      0
    }
  }

  private fun clearDcloudWwwCaches(context: Context) {
    collectDcloudWwwCachePaths(context).forEach { path ->
      deleteRecursive(File(path))
    }
  }

  private fun hasDcloudWwwCaches(context: Context): Boolean {
    val paths = collectDcloudWwwCachePaths(context)
    return paths.isNotEmpty() && paths.any { path -> File(path).exists() }
  }

  private fun collectDcloudWwwCachePaths(context: Context): List<String> {
    val packageName = context.packageName
    val paths = mutableListOf<String>()

    val externalRoot = Environment.getExternalStorageDirectory()?.absolutePath
    if (!externalRoot.isNullOrBlank()) {
      paths.add("$externalRoot/Android/data/$packageName/apps/$APP_ID")
    }

    val internalFiles = context.filesDir?.absolutePath
    if (!internalFiles.isNullOrBlank()) {
      paths.add("$internalFiles/apps/$APP_ID")
    }

    val internalData = context.applicationInfo?.dataDir
    if (!internalData.isNullOrBlank()) {
      // Unlike the two entries above, this targets the whole apps folder, not the APP_ID
      // subfolder.
      paths.add(File(internalData, "apps").absolutePath)
    }

    return paths
  }

  private fun deleteRecursive(fileOrDir: File) {
    if (!fileOrDir.exists()) return
    if (fileOrDir.isDirectory) {
      // Children go first because File.delete fails on a non-empty directory; a null listing skips
      // them.
      fileOrDir.listFiles()?.forEach { child -> deleteRecursive(child) }
    }
    fileOrDir.delete()
  }
}
