// Stand-in for the LEGIC mobile SDK and its backend (not available here): it holds the files deployed to
// this device, takes messages for them, and synchronizes a file on the sync after a message for it was sent.
package com.legic.mobile.sdk.api

import com.legic.mobile.sdk.api.types.NeonFile
import com.legic.mobile.sdk.api.types.NeonFileState

interface NeonFileEventListener {
    fun onFileSynchronization(neonFileUid: ByteArray)
    fun onNoFileForSynchronization()
}

class LegicMobileSdkManager(
    private val files: List<NeonFile> = listOf(NeonFile("NEON-101".toByteArray(), NeonFileState.DEPLOYED))
) {
    private val listeners = mutableListOf<NeonFileEventListener>()
    private val messaged = mutableListOf<NeonFile>()

    fun getAllNeonFilesWithState(state: NeonFileState): List<NeonFile>? = files.filter { it.state == state }

    fun sendLcMessageToBackendProject(message: ByteArray, neonFile: NeonFile) {
        if (message.isNotEmpty()) messaged += neonFile
    }

    fun registerForNeonFileEvents(listener: NeonFileEventListener) {
        listeners += listener
    }

    fun synchronizeWithBackend() {
        val synchronized = files.filter { file -> messaged.any { it.fileId.contentEquals(file.fileId) } }
        messaged.clear()
        listeners.forEach { listener ->
            if (synchronized.isEmpty()) listener.onNoFileForSynchronization()
            synchronized.forEach { listener.onFileSynchronization(it.fileId) }
        }
    }
}
