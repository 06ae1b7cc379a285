/*
 * Closed set of destinations AppNavGraph switches between, each a singleton object.
 */
package dev.talratia.app.ui.navigation

sealed class Screen {
    data object Main : Screen()
    data object Settings : Screen()
}
