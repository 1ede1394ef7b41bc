/*
 * Pairs a username with its domain, and neither may be null.
 */
package io.miteren.mfa.data

data class LastLogin(val username: String, val domain: String)
