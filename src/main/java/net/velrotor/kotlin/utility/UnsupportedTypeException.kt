/*
 * Signals a value of a type the code cannot handle, without details.
 */
package net.velrotor.kotlin.utility

class UnsupportedTypeException : Exception()
