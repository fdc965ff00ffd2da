/*
 * Runs the www cache cleanup before the DCloud application's own startup in onCreate.
 */
package com.daltetra.collect

import io.dcloud.application.DCloudApplication

class DalteTraApplication : DCloudApplication() {
  override fun onCreate() {
    WwwCacheCleaner.cleanIfNeeded(this)
    super.onCreate()
  }
}
