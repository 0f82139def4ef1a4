/*
 * Declares five phase constants, with no fields or behavior.
 */
package com.mivatec.android

enum class EasterEggPhase { CLOSED, LOADING, READY, UNAVAILABLE, ERROR }
