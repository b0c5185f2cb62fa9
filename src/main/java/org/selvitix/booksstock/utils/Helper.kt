/*
 * Names the SharedPreferences file where the theme_dark flag is kept.
 */
package org.selvitix.booksstock.utils

object Helper {
    const val PREFERENCES_NAME = "settings"
}
