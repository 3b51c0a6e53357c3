/*
 * Exception whose message asks for the given text to be sent as feedback.
 */
package net.velrotor.kotlin.koreabus

public class NotSupportedException(message: String = ""): Exception("Please send this feedback to the developer: $message")
