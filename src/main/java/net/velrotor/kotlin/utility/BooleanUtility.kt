/*
 * Maps true to 1 and false to 0 for numeric use.
 */
package net.velrotor.kotlin.utility

fun Boolean.toInt() = if(this) 1 else 0
