/*
 * Receives each StatusUpdate pushed to a check-in listener through one callback.
 */
package app.roomkey

import id.StatusUpdate

interface CheckInObserver {
    fun onUpdate(update: StatusUpdate)
}
