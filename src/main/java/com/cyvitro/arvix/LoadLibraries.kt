/*
 * Loads the library, downloads and watch progress inside one mutable Compose snapshot.
 */
package com.cyvitro.arvix

import androidx.compose.runtime.snapshots.Snapshot
import com.cyvitro.arvix.net.Downloads
import com.cyvitro.arvix.net.Library
import com.cyvitro.arvix.net.WatchProgress

suspend fun loadLibraries() = Snapshot.withMutableSnapshot {
    // Any snapshot-state writes from these three loads become visible together when the block
    // returns.
    Library.load(); Downloads.load(); WatchProgress.load()
}
