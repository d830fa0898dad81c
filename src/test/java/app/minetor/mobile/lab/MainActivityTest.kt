/*
 * Drives MainActivity under Robolectric against the stubbed React host and checks what its native
 * modules hand back to JavaScript. Each test calls start, reaches the modules through the React
 * context built when the activity is created, and calls them with a promise that appends to
 * results. Any activity the modules start is answered through the shadow activity. Results and
 * emitted events are then compared in call order.
 */
package app.minetor.mobile.lab

import android.app.Activity.*
import android.content.*
import android.content.Intent.*
import android.graphics.*
import android.net.Uri
import android.view.KeyEvent
import android.view.KeyEvent.*
import android.widget.EditText
import androidx.core.content.FileProvider
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.swmansion.rnscreens.fragment.restoration.RNScreensFragmentFactory
import java.io.File
import java.util.Base64
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

/** Plays the JS app: [results] gets its promises' values or rejection codes. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * Built but not created; start swaps in a set-up controller, so the getters below read the
   * newest activity.
   */
  var app = Robolectric.buildActivity(MainActivity::class.java)
  val activity get() = app.get()
  val host get() = (activity.application as ReactApplication).reactHost
  val context get() = host.currentReactContext!!
  /**
   * Index 0 relies on module order, which the first test checks by name.
   */
  val files get() = context.nativeModules[0] as BrainletFileBridgeModule
  val results = mutableListOf<Any?>()
  val promise = object : Promise {
    override fun resolve(value: Any?) { results += value }
    // Only the code is kept, as in E_TOO_LARGE.
    override fun reject(code: String, message: String?) { results += code }
  }

  fun start(intent: Intent = Intent()) {
    // Each setup builds a fresh React context and modules; closing the previous activity
    // invalidates its modules through the stub's onHostDestroy.
    app.close()
    app = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
  }

  @After
  fun end() {
    app.close()
    // FileProvider caches the roots, which differ in each test.
    FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }
  }

  fun file(name: String) = File(activity.cacheDir, name)

  /**
   * Writes only if the file is missing, so repeat calls give the same URI and content; the
   * authority must match the app's provider.
   */
  fun uri(name: String, text: String = ""): Uri =
    FileProvider.getUriForFile(activity, "app.minetor.mobile.lab.fileprovider", file(name).apply { if (!exists()) writeText(text) })

  fun base64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())

  /**
   * Takes the oldest activity started for result, so each pick or capture call needs one answer in
   * turn.
   */
  fun answer(result: Int, data: Intent? = null) = shadowOf(activity).run { receiveResult(nextStartedActivityForResult.intent, result, data) }

  @Test
  fun startsBrainletLabWithBothModulesAndItsQaLaunchFlags() {
    start(Intent().putExtra("qaGestureProbe", true))
    assertTrue(activity.supportFragmentManager.fragmentFactory is RNScreensFragmentFactory)
    val flags = host.appProperties!!.run { listOf(get("qaFailNextWrite"), get("qaGestureProbe")) }
    assertEquals("BrainletLab [false, true] [BrainletFileBridge, BrainletKeyboardBridge]", "${host.jsModuleName} $flags ${context.nativeModules.map { it.getName() }}")
  }

  @Test
  fun shortcutGoesToTheListeningJsAppUnlessATextFieldHasFocus() {
    start()
    val keyboard = context.nativeModules[1] as BrainletKeyboardBridgeModule
    val press = { code: Int, meta: Int -> activity.dispatchKeyEvent(KeyEvent(0, 0, ACTION_DOWN, code, 0, meta)) }
    keyboard.addListener("onHardwareShortcut")
    // Tab and Meta+Shift+Z are taken as addChild and redo; Meta+Y and Ctrl+Alt+Z are passed on.
    val shortcuts = listOf(KEYCODE_TAB to 0, KEYCODE_Z to (META_META_ON or META_SHIFT_ON), KEYCODE_Y to META_META_ON, KEYCODE_Z to (META_CTRL_ON or META_ALT_ON))
    assertEquals(listOf(true, true, false, false), shortcuts.map { press(it.first, it.second) })
    shadowOf(activity).setCurrentFocus(EditText(activity))
    // A focused text field keeps Tab, and nothing is emitted.
    assertFalse(press(KEYCODE_TAB, 0))
    shadowOf(activity).setCurrentFocus(null)
    val newer = BrainletKeyboardBridgeModule(context).apply { initialize(); addListener("onHardwareShortcut") }
    keyboard.invalidate()
    // The invalidated module stops taking keys, but the newer module takes Tab until its one
    // listener is removed.
    assertTrue(press(KEYCODE_TAB, 0))
    newer.removeListeners(1)
    assertFalse(press(KEYCODE_TAB, 0))
    assertEquals(listOf("addChild", "redo", "addChild").map { "onHardwareShortcut" to mapOf("command" to it) }, context.emittedEvents)
  }

  @Test
  fun shareReachesTheJsAppWhetherItLaunchesTheAppOrArrivesWhileItRunsAndIsReadUpToTheLimit() {
    start()
    val stream = uri("stream.txt", "shared")
    val clip = ClipData.newRawUri(null, uri("clip.txt"))
    // The stream wins over clip data, and the URL is handed out once, so the next consume gives
    // null.
    start(Intent(ACTION_SEND).putExtra(EXTRA_STREAM, stream).apply { clipData = clip })
    files.consumeInboundUrl(promise)
    files.consumeInboundUrl(promise)
    files.readFile("$stream", promise)
    start(Intent(ACTION_SEND).apply { clipData = clip })
    files.consumeInboundUrl(promise)
    // Arriving while the app runs, the share is emitted as onInboundUrl and leaves nothing to
    // consume.
    app.newIntent(Intent(ACTION_SEND).putExtra(EXTRA_STREAM, stream))
    files.consumeInboundUrl(promise)
    // One byte past 32 MiB (33,554,433 bytes) is rejected.
    file("big").writeBytes(ByteArray(32 * 1024 * 1024 + 1))
    files.readFile("${uri("big")}", promise)
    assertEquals(listOf("$stream", null, mapOf("name" to "stream.txt", "text" to "shared"), "${uri("clip.txt")}", null, "E_TOO_LARGE"), results)
    assertEquals(listOf("onInboundUrl" to mapOf("url" to "$stream")), context.emittedEvents)
  }

  @Test
  fun pickedDocumentIsReadAndACancelledPickGivesNull() {
    start()
    files.pickDocument(promise)
    answer(RESULT_OK, Intent().setData(uri("doc.txt", "picked")))
    files.pickDocument(promise)
    // A cancelled pick resolves null rather than rejecting.
    answer(RESULT_CANCELED)
    assertEquals(listOf(mapOf("name" to "doc.txt", "text" to "picked"), null), results)
  }

  @Test
  fun pickedImagesGoAsTheyAreOrAsJpegHalvedUntilWithinTheLimit() {
    start()
    val random = java.util.Random(1)
    // Seeded opaque noise barely compresses, so this PNG is far over 5,000,000 bytes; one halving
    // gives the 1250-wide JPEG.
    val noise = Bitmap.createBitmap(IntArray(2500 * 2500) { random.nextInt() or (255 shl 24) }, 2500, 2500, Bitmap.Config.ARGB_8888)
    file("large.png").outputStream().use { noise.compress(Bitmap.CompressFormat.PNG, 100, it) }
    files.pickImages(promise)
    answer(RESULT_OK, Intent().apply { clipData = ClipData.newRawUri(null, uri("small.png", "small")).apply { addItem(ClipData.Item(uri("large.png"))) } })
    val (small, large) = (results.single() as List<*>).map { it as Map<*, *> }
    assertEquals(mapOf("mimeType" to "image/png", "base64" to base64("small")), small)
    val jpeg = Base64.getDecoder().decode(large["base64"] as String)
    assertEquals("image/jpeg 1250", "${large["mimeType"]} ${BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size).width}")
    assertTrue(jpeg.size <= 5_000_000)
  }

  @Test
  fun capturedPhotoIsReturned() {
    start()
    files.capturePhoto(promise)
    // Peeking keeps the request queued; the test writes the photo into the module's output URI, as
    // a camera would.
    val output = shadowOf(activity).peekNextStartedActivityForResult().intent.getParcelableExtra<Uri>("output")!!
    activity.contentResolver.openOutputStream(output)!!.use { it.write("photo".toByteArray()) }
    answer(RESULT_OK)
    assertEquals(listOf(mapOf("mimeType" to "image/jpeg", "base64" to base64("photo"))), results)
  }

  @Test
  fun sharedFileIsReadableThroughTheFileProviderUnlessTooLarge() {
    start()
    files.shareFile("out.txt", "to share", "text/plain", promise)
    files.shareFile("big.txt", "x".repeat(64 * 1024 * 1024 + 1), "text/plain", promise)
    // The send intent arrives wrapped in a chooser; its stream is read back through the content
    // resolver.
    val stream = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(EXTRA_INTENT)!!.getParcelableExtra<Uri>(EXTRA_STREAM)!!
    assertEquals("to share", activity.contentResolver.openInputStream(stream)!!.use { it.reader().readText() })
    assertEquals(listOf(true, "E_TOO_LARGE"), results)
  }
}
