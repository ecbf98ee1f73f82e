// Stand-in for Google Pay's TapAndPay (a wallet service, not available here): the device has no wallet until
// createWallet; then getLinkingToken gives a fresh token.
package com.google.android.gms.tapandpay

import android.app.Activity
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

object TapAndPay {
    fun getClient(activity: Activity) = TapAndPayClient(activity)
}

class TapAndPayClient(activity: Activity) {
    private val wallet = activity.getSharedPreferences("tapandpay", Activity.MODE_PRIVATE)

    fun getLinkingToken(issuerId: String): Task<String> =
        if (wallet.getBoolean("wallet", false)) Tasks.forResult("$issuerId-${UUID.randomUUID()}")
        else Tasks.forException(ApiException(Status(15002)))

    fun createWallet(activity: Activity, requestCode: Int) {
        wallet.edit().putBoolean("wallet", true).apply()
    }
}
