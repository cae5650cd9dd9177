/*
 * Holds optional memory figures and formats them as space-separated key=value log fields, writing
 * unavailable for each null.
 */
package com.sellavia.talkhelper.asr

import android.os.Process
import java.io.File

data class ProcessMemorySnapshot(
    val vmPeakKb: Long?,
    val vmSizeKb: Long?,
    val largestFreeGapBytes: Long?,
) {
    fun asLogFields(): String =
        "vmPeakKb=${vmPeakKb ?: "unavailable"} " +
            "vmSizeKb=${vmSizeKb ?: "unavailable"} " +
            "largestFreeGapBytes=${largestFreeGapBytes ?: "unavailable"}"
}

/*
 * Reads /proc/self/status and /proc/self/maps and reduces them to a ProcessMemorySnapshot: VmPeak
 * and VmSize in kilobytes and the largest unmapped gap between mapped address ranges. Reading is
 * kept apart from parsing, so text can be passed to the parser directly. An unreadable file
 * becomes empty text, and the figures it feeds come out null. In a 32-bit process the map ranges
 * are cut at the user address limit before gaps are measured.
 */
fun captureProcessMemorySnapshot(): ProcessMemorySnapshot =
    parseProcessMemorySnapshot(
        statusText = readProcFile("/proc/self/status"),
        mapsText = readProcFile("/proc/self/maps"),
        userAddressEndExclusive = if (Process.is64Bit()) null else ARM32_USER_ADDRESS_END_EXCLUSIVE,
    )

fun parseProcessMemorySnapshot(
    statusText: String,
    mapsText: String,
    userAddressEndExclusive: Long? = null,
): ProcessMemorySnapshot =
    ProcessMemorySnapshot(
        vmPeakKb = statusText.parseStatusKilobytes("VmPeak"),
        vmSizeKb = statusText.parseStatusKilobytes("VmSize"),
        largestFreeGapBytes = mapsText.largestFreeGap(userAddressEndExclusive),
    )

/**
 * Any read error yields an empty string, which the parsers turn into null fields.
 */
private fun readProcFile(path: String): String =
    try {
        File(path).readText()
    } catch (_: Throwable) {
        ""
    }

/**
 * Takes the first token after "Field:", so a line such as "VmPeak:   123456 kB" gives 123456. A
 * missing line or a non-numeric token gives null.
 */
private fun String.parseStatusKilobytes(field: String): Long? =
    lineSequence()
        .firstOrNull { it.startsWith("$field:") }
        ?.substringAfter(':')
        ?.trim()
        ?.split(Regex("\\s+"), limit = 2)
        ?.firstOrNull()
        ?.toLongOrNull()

/**
 * Sweeps the ranges in start order, keeping the furthest end seen, so overlapping or nested ranges
 * create no false gap. For 0-10, 5-20, 30-40 the result is 10. Space before the first range and
 * after the last is not counted, and a single range gives 0.
 */
private fun String.largestFreeGap(userAddressEndExclusive: Long?): Long? {
    val ranges = lineSequence()
        .mapNotNull(::parseMapRange)
        .mapNotNull { range -> range.clipToUserAddressRange(userAddressEndExclusive) }
        .sortedBy { it.first }
        .toList()
    if (ranges.isEmpty()) return null

    var currentEnd = ranges.first().second
    var largestGap = 0L
    for ((start, end) in ranges.drop(1)) {
        if (start >= currentEnd) largestGap = maxOf(largestGap, start - currentEnd)
        currentEnd = maxOf(currentEnd, end)
    }
    return largestGap
}

/**
 * With a limit of 100, the range 90-120 becomes 90-100, while 110-130 collapses to 100-100 and is
 * dropped.
 */
private fun Pair<Long, Long>.clipToUserAddressRange(userAddressEndExclusive: Long?): Pair<Long, Long>? {
    if (userAddressEndExclusive == null) return this
    val clippedStart = minOf(first, userAddressEndExclusive)
    val clippedEnd = minOf(second, userAddressEndExclusive)
    return if (clippedEnd > clippedStart) clippedStart to clippedEnd else null
}

/**
 * Parses the leading hex "start-end" field of a maps line. Lines without a dash, with non-hex
 * parts or with end below start are skipped.
 */
private fun parseMapRange(line: String): Pair<Long, Long>? {
    val addressField = line.substringBefore(' ')
    val parts = addressField.split('-', limit = 2)
    if (parts.size != 2) return null
    val start = parts[0].toLongOrNull(16) ?: return null
    val end = parts[1].toLongOrNull(16) ?: return null
    if (end < start) return null
    return start to end
}

const val ARM32_USER_ADDRESS_END_EXCLUSIVE = 3_221_225_472L
