/*
 * Exception thrown by schema cast and validate when a value does not match.
 */
package com.obrivex.android.core

class SchemaValidationError(message: String) : Exception(message)
