// Stand-in for React Native's bridge (it cannot run on a JVM).
package com.facebook.react.bridge

import android.app.Activity
import android.content.*
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

annotation class ReactMethod

interface NativeModule {
  fun getName(): String
  fun initialize() {}
  fun invalidate() {}
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
}

interface ActivityEventListener { fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) }

class WritableMap : HashMap<String, Any?>() { fun putString(key: String, value: String?) = put(key, value) }

class WritableArray : ArrayList<Any?>() { fun pushMap(map: WritableMap?) = add(map) }

object Arguments {
  fun createMap() = WritableMap()
  fun createArray() = WritableArray()
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
  val emittedEvents = mutableListOf<Pair<String, Any?>>()
  var nativeModules = listOf<NativeModule>()
  private val listeners = mutableListOf<ActivityEventListener>()

  /**
   * True while an activity is attached; React Native instead reports whether its JS instance is
   * alive.
   */
  fun hasActiveReactInstance() = currentActivity != null

  /**
   * Records events into emittedEvents instead of sending them to JavaScript.
   */
  fun <T> getJSModule(type: Class<T>): T = type.cast(RCTDeviceEventEmitter { name, data -> emittedEvents += name to data })

  fun addActivityEventListener(listener: ActivityEventListener) = listeners.add(listener)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    listeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

  fun onHostDestroy() {
    currentActivity = null
    nativeModules.forEach { it.invalidate() }
  }
}
