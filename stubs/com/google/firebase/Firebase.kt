// Stand-in for the Firebase entry point (Firebase is not available here).
package com.google.firebase

object Firebase
