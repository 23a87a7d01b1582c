/*
 * Suspending CoroutineScope extension that just forwards to Support.runTest.
 */
package com.cyvitro.arvix.ui.tv

import com.cyvitro.arvix.ui.Support
import kotlinx.coroutines.CoroutineScope

suspend fun CoroutineScope.runTvSupportTest() {
    Support.runTest()
}
