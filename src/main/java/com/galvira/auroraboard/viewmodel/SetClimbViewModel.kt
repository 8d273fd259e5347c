package com.galvira.auroraboard.viewmodel

import java.util.Locale

const val magicMinNumberOfFramesInRoute = 5
const val magicMaxNumberOfFramesInRoute = 100
const val magicStartFinishMin = 1
const val magicStartFinishMax = 2
/**
 * Empty text counts as blank, because all() is true when there are no characters.
 */
fun isBlank(text: CharSequence): Boolean {
    return text.all { char ->
        char.isWhitespace()
    }
}
/**
 * Substring match, so longer words containing a listed word also count.
 */
fun isVulgar(text: String): Boolean {
    val bagOfVulgarWords = listOf("fuck", "cunt", "cocksucker", "shit")
    val lowercaseText = text.lowercase(Locale.getDefault())
    return bagOfVulgarWords.any { vulgarWord ->
        lowercaseText.contains(vulgarWord)
    }
}
