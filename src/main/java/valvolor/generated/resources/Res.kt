package valvolor.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * This Kotlin object handles access to files (or their contents) in the
 * 'composeResources/valvolor.generated.resources' directory.
 * Get instances of resource types by using functions named after the desired resource,
 * passing the path (a String) as the argument.
 *
 * For example, to read the file myProject/src/commonMain/composeResources/files/myFile.txt as a String, use:
 *
 * val text: String = Res.readBytes("files/myFile.txt").decodeToString()
 */
@OptIn(InternalResourceApi::class)
object Res {
    /**
     * The path is appended as-is, so "files/a.txt" reads
     * "composeResources/valvolor.generated.resources/files/a.txt".
     */
    @ExperimentalResourceApi
    suspend fun readBytes(path: String): ByteArray =
        readResourceBytes("composeResources/valvolor.generated.resources/" + path)

    /**
     * Uses the same prefix as readBytes; keep the two in step so one path names the same file in
     * both.
     */
    @ExperimentalResourceApi
    fun getUri(path: String): String =
        getResourceUri("composeResources/valvolor.generated.resources/" + path)

    object drawable
    object string
    object array
    object plurals
    object font
}
