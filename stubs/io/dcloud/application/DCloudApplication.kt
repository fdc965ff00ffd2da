// Stand-in for the uni-app runtime's Application, a host program that no registry serves: onCreate
// hands the application to UTSAndroid and keeps the activity in front as the runtime's page activity.
package io.dcloud.application

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.dcloud.uts.UTSAndroid

open class DCloudApplication : Application() {
  override fun onCreate() {
    super.onCreate()
    UTSAndroid.appContext = this
    UTSAndroid.uniActivity = null
    registerActivityLifecycleCallbacks(object : ActivityLifecycleCallbacks {
      override fun onActivityResumed(activity: Activity) {
        UTSAndroid.uniActivity = activity
      }

      override fun onActivityDestroyed(activity: Activity) {
        if (UTSAndroid.uniActivity === activity) UTSAndroid.uniActivity = null
      }

      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
      override fun onActivityStarted(activity: Activity) {}
      override fun onActivityPaused(activity: Activity) {}
      override fun onActivityStopped(activity: Activity) {}
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    })
  }
}
