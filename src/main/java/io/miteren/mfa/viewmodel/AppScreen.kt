/*
 * Top-level screens the app shows, from Splash through Main.
 */
package io.miteren.mfa.viewmodel

enum class AppScreen { Splash, Onboarding, Login, Biometric, Main }
