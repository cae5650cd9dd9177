/*
 * Groups a model file and its tokens file into one value.
 */
package com.sellavia.talkhelper.asr

import java.io.File

data class ProvisionedAsrFiles(
    val model: File,
    val tokens: File,
)
