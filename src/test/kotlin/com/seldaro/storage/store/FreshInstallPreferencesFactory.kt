package com.seldaro.storage.store

import java.util.prefs.AbstractPreferences
import java.util.prefs.Preferences
import java.util.prefs.PreferencesFactory

/**
 * java.util.prefs for the test JVMs (surefire's argLine names it), kept in memory. The app's and the SDK's
 * `Settings()` (multiplatform-settings' JVM no-arg) keep their values there; on disk, under the user's home, they
 * would carry from one test class to the next and from run to run. Each test class runs in a JVM of its own, so it
 * starts with the empty settings of a fresh install, as the app does on a device.
 */
class FreshInstallPreferencesFactory : PreferencesFactory {
    override fun userRoot(): Preferences = user
    override fun systemRoot(): Preferences = system

    private class Node(parent: Node?, name: String) : AbstractPreferences(parent, name) {
        private val values = mutableMapOf<String, String>()
        private val children = mutableMapOf<String, Node>()
        override fun putSpi(key: String, value: String) { values[key] = value }
        override fun getSpi(key: String): String? = values[key]
        override fun removeSpi(key: String) { values.remove(key) }
        override fun removeNodeSpi() { (parent() as Node).children.remove(name()) }
        override fun keysSpi(): Array<String> = values.keys.toTypedArray()
        override fun childrenNamesSpi(): Array<String> = children.keys.toTypedArray()
        override fun childSpi(name: String): AbstractPreferences = children.getOrPut(name) { Node(this, name) }
        override fun syncSpi() {}
        override fun flushSpi() {}
    }

    private companion object {
        val user = Node(null, "")
        val system = Node(null, "")
    }
}
