/*
 * Marks an HTTP reply that arrived without a body string.
 */
package net.velrotor.kotlin.utility

class ResponseStringIsNullException : Exception()
