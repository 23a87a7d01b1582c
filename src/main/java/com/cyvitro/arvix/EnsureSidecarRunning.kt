/*
 * Delegates to Sidecar.ensureRunning and returns its Boolean result unchanged.
 */
package com.cyvitro.arvix

import com.cyvitro.arvix.net.Sidecar

suspend fun ensureSidecarRunning(): Boolean = Sidecar.ensureRunning()
