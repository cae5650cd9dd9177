/*
 * Turns sound-tagging scores into bracketed captions: each rule keeps its best tag that is in its
 * label set and meets its threshold, and the highest match across rules wins.
 */
package com.sellavia.talkhelper.asr

object SoundCaptionCatalog {
    /**
     * For example, Laughter 0.75 and Music 0.80 both pass their rules, so music wins. Empty tags
     * give null, and on ties the earlier rule wins.
     */
    fun match(tags: List<SoundTag>): MatchedSound? = rules.mapNotNull { rule ->
        tags
            .filter { it.label in rule.labels && it.probability >= rule.threshold }
            .maxByOrNull { it.probability }
            ?.let { MatchedSound(rule.key, rule.caption, it.probability) }
    }.maxByOrNull { it.probability }

    private data class Rule(
        val key: String,
        val labels: Set<String>,
        val caption: String,
        val threshold: Float
    )

    private val rules = listOf(
        Rule("laughter", setOf("Laughter", "Belly laugh"), "[笑声]", 0.72f),
        Rule("music", setOf("Music"), "[音乐]", 0.78f),
        Rule("cough", setOf("Cough"), "[咳嗽]", 0.80f),
        Rule("applause", setOf("Applause", "Clapping"), "[掌声]", 0.82f),
        Rule("knock", setOf("Knock"), "[敲门声]", 0.82f),
        Rule("doorbell", setOf("Doorbell"), "[门铃]", 0.86f),
        Rule("telephone", setOf("Telephone bell ringing"), "[电话铃]", 0.86f),
        Rule("alarm", setOf("Alarm"), "[警报]", 0.88f),
        Rule("dog-bark", setOf("Bark", "Dog"), "[狗叫]", 0.80f),
    )
}
