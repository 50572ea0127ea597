/*
 * Exception that carries an integer status code alongside its message.
 */
package com.elnolin.esp32robot

class BackendException(val status: Int, message: String) : Exception(message)
