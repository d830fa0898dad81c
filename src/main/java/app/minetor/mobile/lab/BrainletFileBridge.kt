package app.minetor.mobile.lab

import android.net.Uri
import android.provider.OpenableColumns
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.lang.ref.WeakReference

/**
 * Request codes must stay distinct so each activity result is routed correctly.
 */
private const val PICK_DOCUMENT_REQUEST = 48120
private const val PICK_IMAGES_REQUEST = 48121
private const val CAPTURE_PHOTO_REQUEST = 48122
private const val MAX_IMPORT_BYTES = 32 * 1024 * 1024
private const val MAX_SHARE_BYTES = 64 * 1024 * 1024
private const val MAX_IMAGE_SOURCE_BYTES = 32 * 1024 * 1024
private const val MAX_UPLOAD_IMAGE_BYTES = 5_000_000

class BrainletFileBridgePackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        listOf(BrainletFileBridgeModule(reactContext), BrainletKeyboardBridgeModule(reactContext))
}

class BrainletFileBridgeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    companion object {
        /** Held weakly, like the keyboard bridge's module; the most recently initialized wins. */
        @Volatile private var activeModule: WeakReference<BrainletFileBridgeModule>? = null
        @Volatile private var pendingInboundUrl: String? = null

        /** A share that arrives while the JS app runs goes to it at once; otherwise it waits for consumeInboundUrl. */
        fun recordInboundUrl(url: String, fromNewIntent: Boolean) {
            if (fromNewIntent && activeModule?.get()?.emit(url) == true) return
            pendingInboundUrl = url
        }
    }

    override fun getName(): String = "BrainletFileBridge"

    override fun initialize() {
        super.initialize()
        activeModule = WeakReference(this)
    }

    override fun invalidate() {
        super.invalidate()
        if (activeModule?.get() === this) activeModule = null
    }

    @ReactMethod
    fun consumeInboundUrl(promise: Promise) {
        promise.resolve(pendingInboundUrl)
        pendingInboundUrl = null
    }

    @ReactMethod
    fun readFile(uri: String, promise: Promise) {
        val parsed = Uri.parse(uri)
        val bytes = try {
            readBytes(parsed, MAX_IMPORT_BYTES)
        } catch (e: Exception) {
            return promise.reject("E_READ", "Cannot read $uri: $e")
        } ?: return promise.reject("E_TOO_LARGE", "More than $MAX_IMPORT_BYTES bytes")
        val name = reactApplicationContext.contentResolver.query(parsed, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
        promise.resolve(Arguments.createMap().apply {
            putString("name", name ?: parsed.lastPathSegment)
            putString("text", String(bytes, Charsets.UTF_8))
        })
    }

    /** The content of [uri], or null when it holds more than [limit] bytes. */
    private fun readBytes(uri: Uri, limit: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(65536)
        (reactApplicationContext.contentResolver.openInputStream(uri) ?: throw FileNotFoundException()).use {
            while (true) {
                val count = it.read(buffer)
                if (count < 0) return out.toByteArray()
                if (out.size() + count > limit) return null
                out.write(buffer, 0, count)
            }
        }
    }

    private fun emit(url: String): Boolean {
        val context = reactApplicationContext
        if (!context.hasActiveReactInstance()) return false
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("onInboundUrl", Arguments.createMap().apply { putString("url", url) })
        return true
    }
}
