/*
 * Marks response text that could not be parsed into an HTML document.
 */
package net.velrotor.kotlin.utility

class HTMLException : Exception()
