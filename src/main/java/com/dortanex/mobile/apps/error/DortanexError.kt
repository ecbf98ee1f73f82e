/*
 * An exception carrying a string code, such as "404", beside its message.
 */
package com.dortanex.mobile.apps.error

class DortanexError(val code: String, message: String) : Exception(message)
