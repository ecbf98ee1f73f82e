package unlock

import com.dortanex.zdk.Key

enum class UnlockState { UNLOCK_SUCCESS, UNLOCK_COMPLETED, UNLOCK_FAILED }

/** One unlock of a key; its results go to the listener. */
class UnlockSession(val key: Key, listener: Key.OnUnlockListener) : Key.OnUnlockListener by listener {
    var isStopped = false
    var isUnlocking = false
}
