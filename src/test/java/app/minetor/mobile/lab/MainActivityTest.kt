package app.minetor.mobile.lab

import android.content.ClipData
import android.content.Intent
import android.content.Intent.*
import android.net.Uri
import android.view.KeyEvent
import android.view.KeyEvent.*
import android.widget.EditText
import androidx.core.content.FileProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import java.io.File
import java.io.RandomAccessFile
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts the app as Android does; the test plays the JS app's part. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  lateinit var controller: ActivityController<MainActivity>
  val activity get() = controller.get()
  val host get() = (activity.application as ReactApplication).reactHost
  val context get() = host.currentReactContext!!
  val files get() = context.getNativeModule(BrainletFileBridgeModule::class.java)!!
  /** What the JS app's promises were resolved with, or the codes they were rejected with. */
  val results = mutableListOf<Any?>()
  val promise = object : Promise {
    override fun resolve(value: Any?) { results += value }
    override fun reject(code: String, message: String?) { results += code }
  }

  fun start(intent: Intent = Intent(ACTION_MAIN)) {
    controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  }

  @After
  fun end() {
    if (::controller.isInitialized) controller.close()
    // FileProvider caches its roots for the process, and each test has other folders.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
  }

  fun file(name: String, text: String = "") = File(activity.cacheDir, name).apply { writeText(text) }

  fun uri(file: File): Uri = FileProvider.getUriForFile(activity, "app.minetor.mobile.lab.fileprovider", file)

  @Test
  fun startsBrainletLabWithBothModules() {
    start()
    assertTrue(activity.supportFragmentManager.fragmentFactory is RNScreensFragmentFactory)
    assertEquals("BrainletLab", host.jsModuleName)
    assertEquals("BrainletFileBridge", files.getName())
    assertEquals("BrainletKeyboardBridge", context.getNativeModule(BrainletKeyboardBridgeModule::class.java)!!.getName())
  }

  @Test
  fun qaLaunchFlagsReachLaunchOptions() {
    start(Intent(ACTION_MAIN).putExtra("qaFailNextWrite", true).putExtra("qaGestureProbe", true))
    val flags = { host.appProperties!!.run { listOf(get("qaFailNextWrite"), get("qaGestureProbe")) } }
    assertEquals(listOf(true, true), flags())
    controller.close()
    start()
    assertEquals(listOf(false, false), flags())
  }

  @Test
  fun shortcutGoesToTheListeningJsAppUnlessATextFieldHasFocus() {
    start()
    val keyboard = context.getNativeModule(BrainletKeyboardBridgeModule::class.java)!!
    val tab = { activity.dispatchKeyEvent(KeyEvent(ACTION_DOWN, KEYCODE_TAB)) }
    assertFalse(tab())
    keyboard.addListener("onHardwareShortcut")
    assertTrue(tab())
    assertFalse(activity.dispatchKeyEvent(KeyEvent(ACTION_DOWN, KEYCODE_A)))
    shadowOf(activity).setCurrentFocus(EditText(activity))
    tab()
    shadowOf(activity).setCurrentFocus(null)
    keyboard.removeListeners(1)
    tab()
    assertEquals(listOf("onHardwareShortcut" to mapOf("command" to "addChild")), context.emittedEvents)
  }

  @Test
  fun mapKeyEventToCommandRules() {
    val ctrl = META_CTRL_ON
    fun command(code: Int, meta: Int = 0, repeat: Int = 0, action: Int = ACTION_DOWN) =
      BrainletKeyboardBridgeModule.mapKeyEventToCommand(KeyEvent(0, 0, action, code, repeat, meta))
    assertEquals(
      listOf("undo", "redo", "redo", null, "find", null, "zoomIn", "stage", null, null, null, "addSibling", null, null, null),
      listOf(
        command(KEYCODE_Z, ctrl), command(KEYCODE_Z, META_META_ON or META_SHIFT_ON), command(KEYCODE_Y, ctrl),
        command(KEYCODE_Y, META_META_ON), command(KEYCODE_F, ctrl), command(KEYCODE_F, ctrl, 1), command(KEYCODE_EQUALS, ctrl, 1),
        command(KEYCODE_P, ctrl or META_SHIFT_ON), command(KEYCODE_P, ctrl), command(KEYCODE_Z, ctrl or META_ALT_ON),
        command(KEYCODE_Z, ctrl, action = ACTION_UP), command(KEYCODE_NUMPAD_ENTER), command(KEYCODE_TAB, META_SHIFT_ON),
        command(KEYCODE_DEL, 0, 1), command(KEYCODE_A),
      ),
    )
  }

  @Test
  fun launchingShareWaitsForTheJsAppToTakeAndRead() {
    start()
    val stream = uri(file("stream.txt", "shared"))
    val clip = uri(file("clip.txt"))
    controller.close()
    start(Intent(ACTION_SEND).putExtra(EXTRA_STREAM, stream).apply { clipData = ClipData.newRawUri(null, clip) })
    files.consumeInboundUrl(promise)
    files.consumeInboundUrl(promise)
    files.readFile(stream.toString(), promise)
    controller.close()
    start(Intent(ACTION_SEND).apply { clipData = ClipData.newRawUri(null, clip) })
    files.consumeInboundUrl(promise)
    assertEquals(listOf("$stream", null, mapOf("name" to "stream.txt", "text" to "shared"), "$clip"), results)
    assertTrue(context.emittedEvents.isEmpty())
  }

  @Test
  fun shareArrivingWhileRunningIsSentAtOnce() {
    start()
    val shared = uri(file("later.txt"))
    controller.newIntent(Intent(ACTION_SEND).putExtra(EXTRA_STREAM, shared))
    files.consumeInboundUrl(promise)
    assertEquals(listOf("onInboundUrl" to mapOf("url" to "$shared")), context.emittedEvents)
    assertEquals(listOf(null), results)
  }

  @Test
  fun readFileRejectsTooLargeAndUnreadable() {
    start()
    val big = file("big.txt")
    RandomAccessFile(big, "rw").use { it.setLength(32L * 1024 * 1024 + 1) }
    files.readFile("${Uri.fromFile(big)}", promise)
    files.readFile("${Uri.fromFile(big)}.none", promise)
    assertEquals(listOf("E_TOO_LARGE", "E_READ"), results)
  }
}
