package com.cyvitro.arvix.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.cyvitro.arvix.net.Sidecar
import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Catalog images fetched once and kept decoded in memory. */
private val images = ConcurrentHashMap<String, ImageBitmap>()

/** Downloads and decodes [url] and keeps it in the cache; null when that fails. */
private fun fetchImage(url: String): ImageBitmap? = runCatching {
    val req = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(20)).GET().build()
    val resp = Sidecar.http.send(req, HttpResponse.BodyHandlers.ofByteArray())
    if (resp.statusCode() !in 200..299) return null
    org.jetbrains.skia.Image.makeFromEncoded(resp.body()).toComposeImageBitmap().also { images[url] = it }
}.getOrNull()

/** A poster, backdrop or logo ([kind] as sizedImage takes it), on a plain tile until it loads. */
@Composable
fun RemoteImage(url: String?, kind: String, modifier: Modifier = Modifier) {
    val src = sizedImage(url, kind)
    var bmp by remember(src) { mutableStateOf(images[src]) }
    LaunchedEffect(src) {
        if (bmp == null && src.isNotBlank()) bmp = withContext(Dispatchers.IO) { fetchImage(src) }
    }
    Box(modifier.background(Arvix.TileBrush)) {
        bmp?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}
