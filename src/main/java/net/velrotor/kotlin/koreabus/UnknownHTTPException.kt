package net.velrotor.kotlin.koreabus

/**
 * Has no message or cause; catch it by type to tell it apart.
 */
internal class UnknownHTTPException : Exception()
