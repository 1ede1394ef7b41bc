/*
 * Error JSON body whose error text parseError shows to the user.
 */
package io.miteren.mfa.data

data class ApiErrorBody(val error: String?)
