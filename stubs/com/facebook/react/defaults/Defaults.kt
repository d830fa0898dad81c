// Stand-in for React Native's defaults (it cannot run on a JVM).
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.*

open class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String?, val fabricEnabled: Boolean) :
  ReactActivityDelegate(activity, mainComponentName)

object DefaultNewArchitectureEntryPoint { val fabricEnabled = true }

object DefaultReactHost {
  fun getDefaultReactHost(context: Context, packageList: List<ReactPackage>) = ReactHost(context, packageList)
}
