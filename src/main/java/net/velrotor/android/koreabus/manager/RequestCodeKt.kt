/*
 * Counter whose values RequestCode takes and then increments, one per constant.
 */
@file:JvmName("RequestCodeKt")

package net.velrotor.android.koreabus.manager

var requestCode: Int = 1000
