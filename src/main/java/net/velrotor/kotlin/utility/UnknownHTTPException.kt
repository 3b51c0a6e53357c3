/*
 * Signals an HTTP failure of unrecognised kind, with no message or cause.
 */
package net.velrotor.kotlin.utility

class UnknownHTTPException : Exception()
