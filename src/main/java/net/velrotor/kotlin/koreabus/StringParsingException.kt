/*
 * Marks a failure to parse a string, with no message or cause.
 */
package net.velrotor.kotlin.koreabus

internal class StringParsingException : Exception()
