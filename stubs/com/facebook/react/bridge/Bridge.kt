// Stand-in for React Native's bridge (React Native cannot run on a JVM): maps and arrays are plain
// collections; events emitted to JS are kept, in order, on the context for the JS side to read.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter

annotation class ReactMethod

interface NativeModule {
  fun getName(): String
  fun initialize()
  fun invalidate()
}

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
  override fun initialize() {}
  override fun invalidate() {}
}

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?)
}

interface ActivityEventListener {
  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

class WritableMap : HashMap<String, Any?>() {
  fun putString(key: String, value: String?) = put(key, value)
}

class WritableArray : ArrayList<Any?>() {
  fun pushMap(map: WritableMap?) = add(map)
}

object Arguments {
  fun createMap() = WritableMap()
  fun createArray() = WritableArray()
}

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  var currentActivity: Activity? = null
  val emittedEvents = mutableListOf<Pair<String, Any?>>()
  var nativeModules = listOf<NativeModule>()
  private val listeners = mutableListOf<ActivityEventListener>()
  private var active = true

  fun hasActiveReactInstance() = active

  fun <T> getJSModule(type: Class<T>): T = type.cast(RCTDeviceEventEmitter { name, data -> emittedEvents.add(name to data) })

  fun <T : NativeModule> getNativeModule(type: Class<T>) = nativeModules.filterIsInstance(type).firstOrNull()

  fun addActivityEventListener(listener: ActivityEventListener) = listeners.add(listener)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
      listeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

  fun onHostDestroy() {
    active = false
    currentActivity = null
    nativeModules.forEach { it.invalidate() }
  }
}
