/*
 * Hosts the React root component and feeds two native paths: ACTION_SEND intents carrying a URI go
 * to BrainletFileBridgeModule.recordInboundUrl, and key-down events go through
 * BrainletKeyboardBridgeModule before normal dispatch. onCreate reports the launch intent as
 * store-only, while onNewIntent reports later intents as live, so a running JS app gets an event.
 * Launch options pass two boolean intent extras to JS.
 */
package app.minetor.mobile.lab

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory

class MainActivity : ReactActivity() {
  override fun getMainComponentName(): String = "BrainletLab"

  override fun onCreate(savedInstanceState: Bundle?) {
    // Set before super.onCreate so that fragments restored during it are built by this factory.
    supportFragmentManager.fragmentFactory = RNScreensFragmentFactory()
    super.onCreate(savedInstanceState)
    extractInboundSendUri(intent)?.let { BrainletFileBridgeModule.recordInboundUrl(it.toString(), false) }
  }

  override fun onNewIntent(intent: Intent) {
    // Storing the new intent lets later reads of intent, such as getLaunchOptions, see it.
    setIntent(intent)
    extractInboundSendUri(intent)?.let { BrainletFileBridgeModule.recordInboundUrl(it.toString(), true) }
    super.onNewIntent(intent)
  }

  @Suppress("DEPRECATION")
  private fun extractInboundSendUri(intent: Intent?): Uri? {
    if (intent?.action != Intent.ACTION_SEND) return null
    // API 33 and newer use the typed getter; older versions use the deprecated one, hence the
    // Suppress.
    val extraUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    } else {
      intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
    }
    if (extraUri != null) return extraUri
    // Without EXTRA_STREAM, falls back to the first clip item, or null when there are none.
    return intent.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri
  }

  override fun dispatchKeyEvent(event: KeyEvent): Boolean {
    // Only key-down events with subscribed JS and no focused text editor are mapped; returning
    // true consumes the event, and every other case goes to normal dispatch.
    if (
      event.action == KeyEvent.ACTION_DOWN &&
      BrainletKeyboardBridgeModule.hasActiveListeners() &&
      !BrainletKeyboardBridgeModule.isTextInputFocused(currentFocus)
    ) {
      val command = BrainletKeyboardBridgeModule.mapKeyEventToCommand(event)
      if (command != null && BrainletKeyboardBridgeModule.emitCommand(command)) return true
    }
    return super.dispatchKeyEvent(event)
  }

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      object : DefaultReactActivityDelegate(
          this,
          mainComponentName,
          DefaultNewArchitectureEntryPoint.fabricEnabled) {
        override fun getLaunchOptions(): Bundle =
            Bundle().apply {
              // Missing extras default to false.
              putBoolean("qaFailNextWrite", intent?.getBooleanExtra("qaFailNextWrite", false) ?: false)
              putBoolean("qaGestureProbe", intent?.getBooleanExtra("qaGestureProbe", false) ?: false)
            }
      }
}
