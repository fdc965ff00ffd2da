// Stand-in for Google Play services' availability check (play-services-base, served only as an AAR
// that needs the Play services app): available when the package com.google.android.gms is installed.
package com.google.android.gms.common

import android.content.Context
import android.content.pm.PackageManager

class GoogleApiAvailability private constructor() {
  fun isGooglePlayServicesAvailable(context: Context): Int = try {
    context.packageManager.getPackageInfo("com.google.android.gms", 0)
    ConnectionResult.SUCCESS
  } catch (_: PackageManager.NameNotFoundException) {
    ConnectionResult.SERVICE_MISSING
  }

  companion object {
    private val instance = GoogleApiAvailability()

    @JvmStatic
    fun getInstance(): GoogleApiAvailability = instance
  }
}

object ConnectionResult {
  const val SUCCESS: Int = 0
  const val SERVICE_MISSING: Int = 1
}
