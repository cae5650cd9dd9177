/*
 * Produces a fixed, timed list of recognition events in which each scripted line yields a Partial
 * and then a Final.
 */
package com.sellavia.talkhelper.asr

object FakeFeedScript {
    /**
     * Covers the 30 lines at 10 s spacing; the last Final lands at 290_000 + 2_200 = 292_200 ms.
     */
    const val durationMs = 300_000L
    const val LONG_PROVISIONAL_TEXT = "今天下午天气很好我们一起去公园散步然后坐在长椅上慢慢聊聊"
    /**
     * Starts with LONG_PROVISIONAL_TEXT, so the partial for line index 1 is a prefix of its final.
     */
    const val LONG_FINAL_TEXT = "${LONG_PROVISIONAL_TEXT}最近家里的事情和周末的安排吧"

    private const val lineSpacingMs = 10_000L
    private const val partialOffsetMs = 800L
    private const val finalOffsetMs = 2_200L
    private const val longLineIndex = 1

    private val lines = listOf(
        "今天的天气很舒服。",
        LONG_FINAL_TEXT,
        "上午买的水果放在桌上了。",
        "苹果和香蕉都已经洗好了。",
        "中午想吃清淡一点吗？",
        "我一会儿给你煮面条。",
        "药已经按时间分好放在盒子里。",
        "吃完饭记得喝一杯温水。",
        "下午我们一起看看老照片。",
        "去年春天去公园的那张最好看。",
        "孩子们周末会过来看你。",
        "他们说要带一束鲜花过来。",
        "阳台上的花今天开了两朵。",
        "晚上降温，出门要多穿一件。",
        "钥匙和眼镜都在床头柜上。",
        "电视的声音我已经调小了。",
        "如果听不清就按一下暂停。",
        "上一句也可以随时按键查看。",
        "今天的事情不用急着全部做完。",
        "休息一会儿再继续聊天吧。",
        "冰箱里还有昨天买的牛奶。",
        "明早我来陪你去菜市场。",
        "需要的东西我们写在纸上。",
        "回来以后再一起核对一遍。",
        "天气好的时候可以下楼走走。",
        "小区门口新开了一家面包店。",
        "那里的豆沙面包还是热的。",
        "周三下午记得去复诊。",
        "我会把时间写进日历里。",
        "今天先聊到这里，晚安。"
    )

    fun events(): List<ScriptedAsrEvent> = buildList {
        lines.forEachIndexed { index, line ->
            val start = index * lineSpacingMs
            val provisional = if (index == longLineIndex) {
                LONG_PROVISIONAL_TEXT
            } else {
                // Half the characters, at least two: "中午想吃清淡一点吗？" has 10, so the partial is its
                // first 5.
                line.take(maxOf(2, line.length / 2))
            }
            add(
                ScriptedAsrEvent(
                    start + partialOffsetMs,
                    AsrEvent.Partial(provisional, start + partialOffsetMs)
                )
            )
            add(
                ScriptedAsrEvent(
                    start + finalOffsetMs,
                    AsrEvent.Final(line, start + finalOffsetMs)
                )
            )
        }
    }
}
