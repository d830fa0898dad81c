// Stand-in for React Native's DeviceEventManagerModule (it cannot run on a JVM).
package com.facebook.react.modules.core

class DeviceEventManagerModule {
  fun interface RCTDeviceEventEmitter { fun emit(eventName: String, data: Any?) }
}
