/*
 * Stores the application instance for static context access and starts SDK setup for the stored
 * user at launch.
 */
package com.dortanex.mobile.apps

import android.app.Application
import android.content.Context
import app.setup.AuthUserRepository
import app.setup.ZdkInitializer
import kotlinx.coroutines.MainScope
import util.SharedPrefsManager

class DortanexApps : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        ZdkInitializer(this, AuthUserRepository(SharedPrefsManager(this))).initialize(MainScope())
    }

    companion object {
        private lateinit var instance: DortanexApps

        /**
         * Calling this before Application.onCreate has run throws, since instance is lateinit.
         */
        fun appContext(): Context = instance.applicationContext
    }
}
