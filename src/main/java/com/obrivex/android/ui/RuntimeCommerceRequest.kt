/*
 * Holds the message id and order UUID that runtimeCommerceRequest accepted.
 */
package com.obrivex.android.ui

data class RuntimeCommerceRequest(val id: String, val orderId: String)
