package net.velrotor.kotlin.koreabus

/**
 * Keeps no message or cause; only the type marks the failure.
 */
internal class XMLException : Exception()
