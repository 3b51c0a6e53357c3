/*
 * Lets callers read a database file's version directly from the File.
 */
package net.velrotor.android.koreabus.manager

import java.io.File

internal fun File.getDatabaseVersion() : Int = DatabaseFileManager.databseVersionOf(this)
