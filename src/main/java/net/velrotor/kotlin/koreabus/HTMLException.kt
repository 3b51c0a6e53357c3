/*
 * Exception with an empty message, whose class alone carries the meaning.
 */
package net.velrotor.kotlin.koreabus

public class HTMLException: Exception("")
