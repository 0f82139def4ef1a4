/*
 * Three outcomes a capture check can report: wait, accept or stop.
 */
package com.mivatec.android

enum class CaptureReadiness {
    WAIT,
    ACCEPT,
    STOP,
}
