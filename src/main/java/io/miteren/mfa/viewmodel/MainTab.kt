/*
 * The three tabs of Main; tests switch to Security and Settings.
 */
package io.miteren.mfa.viewmodel

enum class MainTab { Protect, Security, Settings }
