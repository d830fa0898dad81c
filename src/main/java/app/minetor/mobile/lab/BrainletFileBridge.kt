/*
 * Connects JS to Android file, camera and share flows. JS calls pickDocument, pickImages or
 * capturePhoto, start parks the promise under a request code and launches an activity, and
 * onActivityResult takes that promise back and resolves it with document text or base64 images.
 * The requests map and photoUri are shared between these calls, and capturePhoto must set photoUri
 * before the camera result arrives. Inbound shared URLs reach JS through the companion: they are
 * emitted as an event when a live module exists, and otherwise stored until consumeInboundUrl
 * reads and clears them.
 */
package app.minetor.mobile.lab

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Base64
import androidx.core.content.FileProvider
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.*
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference

/**
 * Each request code is the key in requests and tells onActivityResult how to build the result.
 */
private const val PICK_DOCUMENT_REQUEST = 48120
private const val PICK_IMAGES_REQUEST = 48121
private const val CAPTURE_PHOTO_REQUEST = 48122
private const val MAX_IMPORT_BYTES = 32 * 1024 * 1024
private const val MAX_SHARE_BYTES = 64 * 1024 * 1024
private const val MAX_IMAGE_SOURCE_BYTES = 32 * 1024 * 1024
/**
 * Image bytes above this size are decoded and re-encoded as JPEG until they fit.
 */
private const val MAX_UPLOAD_IMAGE_BYTES = 5_000_000

class BrainletFileBridgePackage : ReactPackage {
  /**
   * Both bridge modules are created together for each React context.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(BrainletFileBridgeModule(reactContext), BrainletKeyboardBridgeModule(reactContext))
}

class BrainletFileBridgeModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext), ActivityEventListener {
  companion object {
    /**
     * A weak reference does not keep a torn-down module alive; initialize sets it and only the
     * same instance clears it in invalidate.
     */
    @Volatile private var activeModule: WeakReference<BrainletFileBridgeModule>? = null
    /**
     * Holds at most one URL, so a newer URL overwrites an unread one.
     */
    @Volatile private var pendingInboundUrl: String? = null

    /** Sent at once to a running JS app, else kept for consumeInboundUrl. */
    fun recordInboundUrl(url: String, fromNewIntent: Boolean) {
      val context = activeModule?.get()?.reactApplicationContext
      // onCreate passes false, so a cold-start URL is always stored for JS to pull, even when a
      // module is live.
      if (fromNewIntent && context?.hasActiveReactInstance() == true) {
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
          .emit("onInboundUrl", Arguments.createMap().apply { putString("url", url) })
      } else {
        pendingInboundUrl = url
      }
    }
  }

  /**
   * Maps a request code to its waiting promise; a second call with the same code replaces the
   * earlier entry.
   */
  private val requests = HashMap<Int, Promise>()
  /**
   * Set by capturePhoto and read by onActivityResult for CAPTURE_PHOTO_REQUEST in place of the
   * result intent.
   */
  private var photoUri: Uri? = null

  init {
    reactContext.addActivityEventListener(this)
  }

  override fun getName(): String = "BrainletFileBridge"

  override fun initialize() {
    super.initialize()
    activeModule = WeakReference(this)
  }

  override fun invalidate() {
    super.invalidate()
    // The identity check stops an older module's invalidate from clearing a newer module's
    // reference.
    if (activeModule?.get() === this) activeModule = null
  }

  @ReactMethod
  fun consumeInboundUrl(promise: Promise) {
    // Resolves null when nothing is pending; clearing afterwards means each URL is handed over
    // once.
    promise.resolve(pendingInboundUrl)
    pendingInboundUrl = null
  }

  @ReactMethod
  fun readFile(uri: String, promise: Promise) {
    val parsed = Uri.parse(uri)
    // readBytes returns null over the limit, which gives E_TOO_LARGE; any thrown exception gives
    // E_READ.
    val bytes = try {
      readBytes(parsed, MAX_IMPORT_BYTES)
    } catch (e: Exception) {
      return promise.reject("E_READ", "$e")
    } ?: return promise.reject("E_TOO_LARGE", uri)
    // The provider's display name is used when the query returns a row, otherwise the URI's last
    // path segment.
    val name = reactApplicationContext.contentResolver.query(parsed, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
      ?.use { if (it.moveToFirst()) it.getString(0) else null }
    promise.resolve(Arguments.createMap().apply {
      putString("name", name ?: parsed.lastPathSegment)
      // Kotlin's String(ByteArray) decodes as UTF-8.
      putString("text", String(bytes))
    })
  }

  @ReactMethod
  fun pickDocument(promise: Promise) =
    start(Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), PICK_DOCUMENT_REQUEST, promise)

  @ReactMethod
  fun pickImages(promise: Promise) =
    start(Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_IMAGES_REQUEST, promise)

  @ReactMethod
  fun capturePhoto(promise: Promise) {
    // A timestamped cache file exposed through FileProvider gives the camera app a URI to write
    // to.
    photoUri = cacheUri("photo-${System.currentTimeMillis()}.jpg")
    start(Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, photoUri), CAPTURE_PHOTO_REQUEST, promise)
  }

  @ReactMethod
  fun shareFile(fileName: String, text: String, mimeType: String, promise: Promise) {
    val bytes = text.toByteArray()
    if (bytes.size > MAX_SHARE_BYTES) return promise.reject("E_TOO_LARGE", fileName)
    val activity = reactApplicationContext.currentActivity ?: return promise.reject("E_NO_ACTIVITY", null)
    // Overwrites any cache file with the same name; the promise resolves once the chooser starts,
    // not when sharing ends.
    File(reactApplicationContext.cacheDir, fileName).writeBytes(bytes)
    val send = Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, cacheUri(fileName))
    activity.startActivity(Intent.createChooser(send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
    promise.resolve(true)
  }

  /**
   * FileProvider needs a provider declared with this exact authority to build the URI.
   */
  private fun cacheUri(fileName: String): Uri = FileProvider.getUriForFile(
    reactApplicationContext, "app.minetor.mobile.lab.fileprovider", File(reactApplicationContext.cacheDir, fileName))

  private fun start(intent: Intent, requestCode: Int, promise: Promise) {
    val activity = reactApplicationContext.currentActivity ?: return promise.reject("E_NO_ACTIVITY", null)
    // The promise is stored before launching so the result callback can find it.
    requests[requestCode] = promise
    activity.startActivityForResult(intent, requestCode)
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Results for codes not in the map are ignored.
    val promise = requests.remove(requestCode) ?: return
    val clip = data?.clipData
    // A cancelled activity yields an empty list and the promise resolves null; multi-select
    // results come from clipData, a single pick from data.
    val uris = when {
      resultCode != Activity.RESULT_OK -> emptyList()
      requestCode == CAPTURE_PHOTO_REQUEST -> listOfNotNull(photoUri)
      clip != null -> (0 until clip.itemCount).map { clip.getItemAt(it).uri }
      else -> listOfNotNull(data?.data)
    }
    if (uris.isEmpty()) return promise.resolve(null)
    // Only the first URI is read for a document.
    if (requestCode == PICK_DOCUMENT_REQUEST) return readFile("${uris[0]}", promise)
    // One oversized image rejects the whole call with that URI, because the return leaves
    // onActivityResult from inside map.
    val images = uris.map { image(it) ?: return promise.reject("E_TOO_LARGE", "$it") }
    // pickImages resolves an array; capturePhoto resolves a single map.
    promise.resolve(if (requestCode == PICK_IMAGES_REQUEST) Arguments.createArray().apply { images.forEach(::pushMap) } else images[0])
  }

  /** Null for too large a source. */
  private fun image(uri: Uri): WritableMap? {
    // Example: a 12 MB source is decoded and saved as JPEG at quality 90; if that gives 7 MB,
    // width and height are halved (a quarter of the pixels) and it is compressed again. The
    // resolver's type is kept only when no re-encode happens.
    var bytes = readBytes(uri, MAX_IMAGE_SOURCE_BYTES) ?: return null
    var type = reactApplicationContext.contentResolver.getType(uri)
    if (bytes.size > MAX_UPLOAD_IMAGE_BYTES) {
      var bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
      type = "image/jpeg"
      while (true) {
        bytes = ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray()
        if (bytes.size <= MAX_UPLOAD_IMAGE_BYTES) break
        bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width / 2, bitmap.height / 2, true)
      }
    }
    return Arguments.createMap().apply {
      putString("mimeType", type)
      putString("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))
    }
  }

  /** Null when there are more than [limit] bytes. */
  private fun readBytes(uri: Uri, limit: Int) =
    reactApplicationContext.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.takeIf { it.size <= limit }
}
