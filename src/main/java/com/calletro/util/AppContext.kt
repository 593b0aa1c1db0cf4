/*
 * Holds one context for the whole process. Calling get before set throws, because the field is
 * lateinit.
 */
package com.calletro.util

import android.content.Context

/**
 * The application context, set once at start.
 */
object AppContext {
    private lateinit var context: Context

    @JvmStatic
    fun get(): Context = context

    @JvmStatic
    fun set(context: Context) {
        // The application context is kept when there is one, so an activity passed in is replaced
        // by its application.
        this.context = context.applicationContext ?: context
    }
}
