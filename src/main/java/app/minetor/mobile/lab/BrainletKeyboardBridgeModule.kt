/*
 * Forwards hardware keyboard shortcuts to JS. MainActivity checks hasActiveListeners, maps a
 * KeyEvent with mapKeyEventToCommand, and emitCommand sends the command as an onHardwareShortcut
 * event through the module held in activeModule. addListener and removeListeners keep a shared
 * count in the companion and a per-module count, so invalidate removes only what that module
 * added. emitCommand returns true only when an event was sent, and the activity then treats the
 * key as consumed.
 */
package app.minetor.mobile.lab

import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

class BrainletKeyboardBridgeModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {
    companion object {
        private const val EVENT_NAME = "onHardwareShortcut"

        @Volatile private var activeModule: WeakReference<BrainletKeyboardBridgeModule>? = null
        /**
         * A process-wide count of JS subscriptions that outlives any one module and never goes
         * below zero.
         */
        private val listenerCount = AtomicInteger(0)

        fun hasActiveListeners(): Boolean = listenerCount.get() > 0 && activeModule?.get() != null

        fun emitCommand(command: String): Boolean {
            if (!hasActiveListeners()) return false
            // Returns false with no live module or React instance, so the key falls through to
            // normal dispatch.
            return activeModule?.get()?.emit(command) ?: false
        }

        fun isTextInputFocused(focused: View?): Boolean {
            // Any view that reports itself as a text editor counts, and MainActivity then leaves
            // keys to it.
            return focused is EditText || focused?.onCheckIsTextEditor() == true
        }

        fun mapKeyEventToCommand(event: KeyEvent): String? {
            // Only key-down is mapped, and no combination with Alt is mapped.
            if (event.action != KeyEvent.ACTION_DOWN) return null
            if (event.isAltPressed) return null
            // Ctrl and Meta are treated alike, except for Y.
            val commandModifier = event.isCtrlPressed || event.isMetaPressed
            val shifted = event.isShiftPressed

            if (commandModifier) {
                // Ctrl+Z is undo and Ctrl+Shift+Z is redo; Ctrl+Y is redo only with Ctrl, not
                // Meta. Undo, redo and zoom repeat while held; the others fire only on the first
                // press. The zoom keys ignore Shift, so Ctrl+Shift+= also zooms in; stage needs
                // Ctrl+Shift+P.
                return when (event.keyCode) {
                    KeyEvent.KEYCODE_Z -> if (shifted) "redo" else "undo"
                    KeyEvent.KEYCODE_Y -> if (!shifted && event.isCtrlPressed) "redo" else null
                    KeyEvent.KEYCODE_F -> if (!shifted && event.repeatCount == 0) "find" else null
                    KeyEvent.KEYCODE_I -> if (!shifted && event.repeatCount == 0) "toggleInspector" else null
                    KeyEvent.KEYCODE_BACKSLASH -> if (!shifted && event.repeatCount == 0) "toggleView" else null
                    KeyEvent.KEYCODE_V -> if (!shifted && event.repeatCount == 0) "pasteSubtree" else null
                    KeyEvent.KEYCODE_X -> if (!shifted && event.repeatCount == 0) "cutSubtree" else null
                    KeyEvent.KEYCODE_C -> if (!shifted && event.repeatCount == 0) "copySubtree" else null
                    KeyEvent.KEYCODE_D -> if (!shifted && event.repeatCount == 0) "duplicateSubtree" else null
                    KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_NUMPAD_0 -> if (!shifted && event.repeatCount == 0) "fit" else null
                    KeyEvent.KEYCODE_EQUALS,
                    KeyEvent.KEYCODE_PLUS,
                    KeyEvent.KEYCODE_NUMPAD_ADD -> "zoomIn"
                    KeyEvent.KEYCODE_MINUS,
                    KeyEvent.KEYCODE_NUMPAD_SUBTRACT -> "zoomOut"
                    KeyEvent.KEYCODE_P -> if (shifted && event.repeatCount == 0) "stage" else null
                    else -> null
                }
            }

            // Plain keys are mapped only without Ctrl, Meta or Shift and only on the first press;
            // DEL is Backspace.
            if (shifted || event.repeatCount > 0) return null
            return when (event.keyCode) {
                KeyEvent.KEYCODE_TAB -> "addChild"
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER -> "addSibling"
                KeyEvent.KEYCODE_SPACE -> "editNode"
                KeyEvent.KEYCODE_DEL,
                KeyEvent.KEYCODE_FORWARD_DEL -> "deleteNode"
                KeyEvent.KEYCODE_ESCAPE -> "escape"
                else -> null
            }
        }

    }

    /** This module's own subscriptions, which its invalidation drops. */
    private val ownListenerCount = AtomicInteger(0)

    override fun getName(): String = "BrainletKeyboardBridge"

    override fun initialize() {
        super.initialize()
        // The most recently initialized module becomes the emit target.
        activeModule = WeakReference(this)
    }

    override fun invalidate() {
        super.invalidate()
        if (activeModule?.get() === this) activeModule = null
        val own = ownListenerCount.getAndSet(0)
        // Subtracts only this module's subscriptions; for example, shared 3 and own 2 leave 1.
        listenerCount.updateAndGet { current -> max(0, current - own) }
    }

    @ReactMethod
    fun addListener(eventName: String) {
        if (eventName == EVENT_NAME) {
            // Subscribing also makes this module the target, so the latest subscriber receives
            // events.
            activeModule = WeakReference(this)
            listenerCount.incrementAndGet()
            ownListenerCount.incrementAndGet()
        }
    }

    @ReactMethod
    fun removeListeners(count: Int) {
        // Non-positive counts are ignored, and both counts are clamped at zero: removeListeners(5)
        // with a shared count of 2 leaves 0.
        if (count <= 0) return
        listenerCount.updateAndGet { current -> max(0, current - count) }
        ownListenerCount.updateAndGet { current -> max(0, current - count) }
    }

    private fun emit(command: String): Boolean {
        val context = reactApplicationContext
        // Returns false when the React instance is not running, so the caller does not consume the
        // key.
        if (!context.hasActiveReactInstance()) return false
        val payload = Arguments.createMap().apply { putString("command", command) }
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(EVENT_NAME, payload)
        return true
    }
}
