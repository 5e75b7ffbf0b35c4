/*
 * Builds pictures of Dockerfile, compose, nginx, dependency, config, Makefile, gitignore and plist
 * files, plus an EditorConfig preview, from a file's path and text. Six of the public methods hand
 * a builder reference to runPicture. runPicture wraps the current path list and nameMapper in a
 * ScanRequest, lets the builder turn it into a resolver, and resolves the file. The constructor's
 * providers are called per request, never at construction.
 */
package app.overview

import com.altatix.client.fileview.ComposePicture
import com.altatix.client.fileview.ConfigPicture
import com.altatix.client.fileview.DependencyPicture
import com.altatix.client.fileview.DockerfilePicture
import com.altatix.client.fileview.EditorConfigPreview
import com.altatix.client.fileview.EditorConfigPreviewRequest
import com.altatix.client.fileview.FileText
import com.altatix.client.fileview.GitignorePicture
import com.altatix.client.fileview.MakefilePicture
import com.altatix.client.fileview.NginxPicture
import com.altatix.client.fileview.PlistPicture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import java.nio.file.Path

/**
 * Every picture is built on the IO dispatcher through runInterruptible, so cancelling the caller
 * interrupts the blocking work.
 */
class FilePictureFactory(
    private val pathsProvider: () -> List<String>,
    private val nameMapper: (String) -> String,
    private val settings: CodeSearch,
    private val rootPathProvider: () -> Path?
) {
    suspend fun dockerfilePicture(text: FileText): DockerfilePicture = runPicture(text, ::dockerSource)

    suspend fun composePicture(text: FileText): ComposePicture = runPicture(text, ::composeSource)

    suspend fun nginxPicture(text: FileText): NginxPicture = runPicture(text, ::nginxSource)

    suspend fun dependencyPicture(text: FileText): DependencyPicture = runPicture(text, ::dependencySource)

    suspend fun configPicture(text: FileText): ConfigPicture = runPicture(text, ::configSource)

    suspend fun makefilePicture(text: FileText): MakefilePicture = runPicture(text, ::makefileSource)

    /**
     * The gitignore and plist pictures use no path list. The gitignore root is read at call time
     * and may be null.
     */
    suspend fun gitignorePicture(text: FileText): GitignorePicture = runInterruptible(Dispatchers.IO) {
        GitignorePictureBuilder(rootPathProvider()).resolve(text.path, text.text)
    }

    suspend fun plistPicture(text: FileText): PlistPicture = runInterruptible(Dispatchers.IO) {
        PlistFileInspector().resolve(text.path, text.text)
    }

    /**
     * The provider itself is passed instead of a list, so the previewer calls it at most once, and
     * only when some section misses both the sample path and every example.
     */
    suspend fun editorConfigPreview(request: EditorConfigPreviewRequest): EditorConfigPreview =
        runInterruptible(Dispatchers.IO) { EditorConfigPreviewer.preview(request, pathsProvider) }

    /**
     * P ties the resolver's result to the picture type each public caller returns, so one helper
     * serves all six builder references.
     */
    private suspend fun <P> runPicture(
        text: FileText,
        build: (FileIndex) -> Resolver<P>
    ): P = runInterruptible(Dispatchers.IO) {
        // The path list is fetched again for each request, so each picture sees the current files.
        build(ScanRequest(pathsProvider(), transform = nameMapper)).resolve(text.path, text.text)
    }

    /**
     * Dockerfile, compose and nginx resolvers see only the request's file list, wrapped in a
     * FilePathIndex, and not the index itself.
     */
    private fun dockerSource(source: FileIndex): Resolver<DockerfilePicture> =
        DockerfilePictureProvider(FilePathIndex(source.files))

    private fun composeSource(source: FileIndex): Resolver<ComposePicture> =
        ComposeFileReader(FilePathIndex(source.files))

    private fun nginxSource(source: FileIndex): Resolver<NginxPicture> =
        NginxPictureBuilder(FilePathIndex(source.files))

    /**
     * Dependency and config resolvers get the whole index plus the shared CodeSearch settings.
     */
    private fun dependencySource(source: FileIndex): Resolver<DependencyPicture> =
        DependencyPictureProvider(source, settings)

    private fun configSource(source: FileIndex): Resolver<ConfigPicture> =
        ConfigPictureProvider(source, settings)

    /**
     * The ReadmeChecker reads the same file list through a lambda, and its last lambda returns an
     * empty set whatever its two arguments are.
     */
    private fun makefileSource(source: FileIndex): Resolver<MakefilePicture> =
        MakefileChecker(
            FilePathIndex(source.files),
            ReadmeChecker({ source.files }, nameMapper) { _, _ -> emptySet() }
        )
}
