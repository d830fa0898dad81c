// Stand-in for React Native (it cannot run on a JVM).
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactApplication { val reactHost: ReactHost }

interface ReactPackage { fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> }

/**
 * Returns a new empty list on every read, unlike autolinking's PackageList, which lists the linked
 * library packages.
 */
class PackageList(application: Application) { val packages get() = ArrayList<ReactPackage>() }

/**
 * Does nothing here, unlike React Native, which loads its native libraries.
 */
object ReactNativeApplicationEntryPoint { fun loadReactNative(context: Context) {} }

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  var currentReactContext: ReactApplicationContext? = null
  var jsModuleName: String? = null
  var appProperties: Bundle? = null

  fun start(activity: Activity, moduleName: String?, launchOptions: Bundle?) {
    val reactContext = ReactApplicationContext(context)
    reactContext.currentActivity = activity
    reactContext.nativeModules = packages.flatMap { it.createNativeModules(reactContext) }
    reactContext.nativeModules.forEach { it.initialize() }
    currentReactContext = reactContext
    jsModuleName = moduleName
    appProperties = launchOptions
  }
}

open class ReactActivityDelegate(private val activity: ReactActivity, private val mainComponentName: String?) {
  protected open fun getLaunchOptions(): Bundle? = null

  private val host get() = (activity.application as ReactApplication).reactHost

  fun onCreate() = host.start(activity, mainComponentName, getLaunchOptions())

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
    host.currentReactContext?.onActivityResult(activity, requestCode, resultCode, data)

  fun onDestroy() = host.currentReactContext?.onHostDestroy()
}
