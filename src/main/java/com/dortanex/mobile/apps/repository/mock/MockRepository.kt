/*
 * Parses assets/mock_data.json with Gson on the first load and caches the result; later loads
 * return the cache, and a failed load caches nothing.
 */
package com.dortanex.mobile.apps.repository.mock

import android.content.Context
import com.dortanex.mobile.apps.repository.mock.model.MockData
import com.google.gson.Gson

object MockRepository {
    private var data: MockData? = null

    fun load(context: Context): MockData = data
        ?: context.assets.open("mock_data.json").reader().use { Gson().fromJson(it, MockData::class.java) }.also { data = it }
}
