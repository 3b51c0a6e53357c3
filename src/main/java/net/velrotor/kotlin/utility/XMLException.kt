/*
 * Signals an XML processing failure; it carries no message or cause.
 */
package net.velrotor.kotlin.utility

class XMLException : Exception()
