/*
 * Holds the app's fixed study content. One list holds du'as, each with its Arabic text,
 * transliteration, meaning, source and note. The other holds short reminders about drinking water
 * and eating during a study session, each with an optional citation. Both lists are built once,
 * when the object is first touched, and are read-only. randomWaterNote picks one reminder
 * uniformly at random. Because it takes the Random as a parameter, a caller can pass a seeded
 * generator to get a repeatable choice.
 */
package com.fenratix.studylock.core

import kotlin.random.Random

/**
 * listOf gives read-only lists, so callers can read entries by index or iterate them, but cannot
 * add or remove entries at runtime.
 */
object Content {
    // Du'as to read before starting.
    val studyDuas = listOf(
        Dua(
            arabic = "\u0631\u064e\u0628\u0650\u0651 \u0627\u0634\u0652\u0631\u064e\u062d\u0652 \u0644\u0650\u064a \u0635\u064e\u062f\u0652\u0631\u0650\u064a\n\u0648\u064e\u064a\u064e\u0633\u0650\u0651\u0631\u0652 \u0644\u0650\u064a \u0623\u064e\u0645\u0652\u0631\u0650\u064a\n\u0648\u064e\u0627\u062d\u0652\u0644\u064f\u0644\u0652 \u0639\u064f\u0642\u0652\u062f\u064e\u0629\u064b \u0645\u0650\u0646\u0652 \u0644\u0650\u0633\u064e\u0627\u0646\u0650\u064a\n\u064a\u064e\u0641\u0652\u0642\u064e\u0647\u064f\u0648\u0627 \u0642\u064e\u0648\u0652\u0644\u0650\u064a",
            transliteration = "Rabbish-ra\u1e25 l\u012b \u1e63adr\u012b, wa yassir l\u012b amr\u012b, wa\u1e25lul \u02bfuqdatam-min lis\u0101n\u012b, yafqah\u016b qawl\u012b.",
            meaning = "My Lord, open my heart for me, make my task easy for me, and untie the knot from my tongue so they understand what I say.",
            source = "Qur'an, Ta-Ha 20:25\u201328",
            note = "The dua of Musa (Moses) before the hardest task of his life.",
        ),
        Dua(
            arabic = "\u0631\u064e\u0628\u0650\u0651 \u0632\u0650\u062f\u0652\u0646\u0650\u064a \u0639\u0650\u0644\u0652\u0645\u064b\u0627",
            transliteration = "Rabbi zidn\u012b \u02bfilm\u0101.",
            meaning = "My Lord, increase me in knowledge.",
            source = "Qur'an, Ta-Ha 20:114",
            note = "Allah tells the Prophet \ufdfa to say this in the Qur'an.",
        ),
    )

    // "" marks notes without a source.
    val waterNotes = listOf(
        WaterNote("Your brain is roughly three-quarters water. Keep it topped up.", ""),
        WaterNote(
            "Losing just 1\u20132% of your body's water is enough to dull attention, memory and mood.",
            "Ganio et al., British Journal of Nutrition, 2011",
        ),
        WaterNote(
            "In one study, mild dehydration lowered concentration and made tasks feel harder.",
            "Armstrong et al., Journal of Nutrition, 2012",
        ),
        WaterNote(
            "When thirsty people drank water, their reaction times on an attention task got faster.",
            "Edmonds et al., Frontiers in Human Neuroscience, 2013",
        ),
        WaterNote(
            "Your brain is about 2% of your body weight but burns around 20% of its energy, mostly as glucose. Been a while since you ate? A few dates or a piece of fruit help too.",
            "",
        ),
        WaterNote("A headache or a foggy, heavy feeling mid-session is often thirst in disguise.", ""),
        WaterNote("\u201cAnd We made from water every living thing.\u201d", "Qur'an, Al-Anbiya 21:30"),
        WaterNote(
            "The Prophet \ufdfa used to drink in three breaths, pausing between sips.",
            "Sahih Muslim 2028",
        ),
        WaterNote("Small, regular sips beat one big glass at the end. Your focus will thank you in the next stretch.", ""),
        WaterNote("Stand up, stretch, drink. Thirty seconds now buys you a sharper next stretch.", ""),
    )

    /**
     * nextInt(n) returns an index from 0 to n-1 and requires n > 0. waterNotes has ten entries, so
     * the index is always between 0 and 9. Passing Random(seed) with the same seed returns the
     * same note each time.
     */
    fun randomWaterNote(random: Random = Random.Default): WaterNote =
        waterNotes[random.nextInt(waterNotes.size)]
}
