/*
 * Distinguishes in-progress partial decoding from final decoding results.
 */
package com.sellavia.talkhelper.asr

enum class AsrDecodeKind { PARTIAL, FINAL }
