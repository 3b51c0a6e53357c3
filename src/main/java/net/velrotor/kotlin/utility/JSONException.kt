/*
 * Marks response text that could not be parsed as the expected JSON type.
 */
package net.velrotor.kotlin.utility

class JSONException : Exception()
