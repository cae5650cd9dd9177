/*
 * Copies the model and token files from an asset source into a directory, reusing any copy whose
 * byte length already matches its spec. provision creates the directory, picks the two specs by
 * name and passes each to copyIfNeeded. copyIfNeeded writes a ".part" sibling, checks its length,
 * then moves it over the target. cleanupObsoleteSenseVoiceDirectories removes other "sensevoice-"
 * directories under a root.
 */
package com.sellavia.talkhelper.asr

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class AsrFileProvisioner(
    private val directory: File,
    private val openAsset: (String) -> InputStream,
    private val assets: List<AsrAssetSpec> = SENSE_VOICE_ASSETS
) {
    fun provision(): ProvisionedAsrFiles {
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Unable to create ASR directory: ${directory.absolutePath}")
        }
        // getValue throws NoSuchElementException if a custom assets list lacks either name; with
        // duplicate names the last spec wins.
        val byName = assets.associateBy(AsrAssetSpec::name)
        return ProvisionedAsrFiles(
            model = copyIfNeeded(byName.getValue(MODEL_NAME)),
            tokens = copyIfNeeded(byName.getValue(TOKENS_NAME))
        )
    }

    private fun copyIfNeeded(asset: AsrAssetSpec): File {
        val target = File(directory, asset.name)
        val partial = File(directory, "${asset.name}.part")
        // Length is the only check, so a target of the expected size is reused without rereading
        // the asset; a leftover .part is removed either way.
        if (target.isFile && target.length() == asset.expectedLength) {
            partial.delete()
            return target
        }
        partial.delete()
        // Extract into a ".part" file first so a failed copy never leaves a truncated target behind.
        try {
            openAsset(asset.name).use { input ->
                FileOutputStream(partial).use { output ->
                    input.copyTo(output, COPY_BUFFER_BYTES)
                }
            }
            // Rejects a short or overlong stream before it can replace the target, e.g. 315_000
            // bytes copied for tokens expecting 315_894.
            if (!partial.isFile || partial.length() != asset.expectedLength) {
                throw IOException(
                    "Invalid extracted ${asset.name}: expected ${asset.expectedLength} bytes, " +
                        "got ${partial.length()}"
                )
            }
            partial.moveIntoPlace(target)
        } catch (failure: Throwable) {
            partial.delete()
            throw failure
        }
        return target
    }

    /**
     * An atomic rename means readers see either the old or the new file; filesystems without
     * atomic moves fall back to a plain replacing move.
     */
    private fun File.moveIntoPlace(destination: File) {
        try {
            Files.move(
                toPath(),
                destination.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } catch (_: AtomicMoveNotSupportedException) {
            Files.move(toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    private companion object {
        const val MODEL_NAME = "model.int8.onnx"
        const val TOKENS_NAME = "tokens.txt"
        const val COPY_BUFFER_BYTES = 64 * 1024
        val SENSE_VOICE_ASSETS = listOf(
            AsrAssetSpec(MODEL_NAME, expectedLength = 237_115_547L),
            AsrAssetSpec(TOKENS_NAME, expectedLength = 315_894L)
        )
    }
}

/**
 * Deletes each "sensevoice-" subdirectory except activeDirectory; File equality compares paths, so
 * activeDirectory must use the same path form as the children listed from asrRoot. A missing root
 * or null listing does nothing.
 */
fun cleanupObsoleteSenseVoiceDirectories(asrRoot: File, activeDirectory: File) {
    if (!asrRoot.isDirectory) return
    asrRoot.listFiles()
        ?.filter { candidate ->
            candidate.isDirectory &&
                candidate.name.startsWith("sensevoice-") &&
                candidate != activeDirectory
        }
        ?.forEach { obsoleteDirectory ->
            obsoleteDirectory.deleteRecursively()
        }
}

const val SENSE_VOICE_DIRECTORY_NAME =
    "sensevoice-12ca1a2ae7ecf3e0019ef2822307ee0b5cadc9196569e379b4c4026f8205276d"
