// Stand-in for the uni-app runtime's UTS classes (io.dcloud.uts), a host program that no registry
// serves: the members that the plug-ins call, with the app context and page activity that
// DCloudApplication hands in.
package io.dcloud.uts

import android.app.Activity
import android.content.Context

object UTSAndroid {
  // The runtime offers the page activity both as the property and as getUniActivity().
  @get:JvmName("uniActivity")
  var uniActivity: Activity? = null
    internal set
  internal var appContext: Context? = null

  fun getUniActivity(): Activity? = uniActivity

  fun getAppContext(): Context? = appContext
}

// A JS function that the runtime wraps; invoke calls it with the given arguments.
open class UTSCallback(private val function: (Array<out Any?>) -> Any?) {
  fun invoke(vararg args: Any?): Any? = function(args)
}

open class UTSJSONObject

open class Map<K, V> : LinkedHashMap<K, V>()
