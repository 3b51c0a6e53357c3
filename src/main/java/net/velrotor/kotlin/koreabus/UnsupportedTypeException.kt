package net.velrotor.kotlin.koreabus

/**
 * Holds no message or cause; its type alone identifies the failure.
 */
internal class UnsupportedTypeException : Exception()
