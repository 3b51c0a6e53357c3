/*
 * An exception subclass with no message or cause; only its type carries meaning.
 */
package net.velrotor.kotlin.koreabus

class BusStopException : Exception()
