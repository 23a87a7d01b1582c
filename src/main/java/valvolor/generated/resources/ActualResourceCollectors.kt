/*
 * Adds read-only lookup tables to Res, one per resource kind, each keyed by string and starting as
 * an empty map.
 */
package valvolor.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * The lazy delegate creates the map on first read and returns that same instance afterwards.
 */
@ExperimentalResourceApi
val Res.allDrawableResources: Map<String, DrawableResource> by lazy { mutableMapOf() }

@ExperimentalResourceApi
val Res.allStringResources: Map<String, StringResource> by lazy { mutableMapOf() }

@ExperimentalResourceApi
val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { mutableMapOf() }

/**
 * A lookup on a missing key returns null rather than throwing.
 */
@ExperimentalResourceApi
val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { mutableMapOf() }

@ExperimentalResourceApi
val Res.allFontResources: Map<String, FontResource> by lazy { mutableMapOf() }
