package com.galvira.auroraboard.remote

import java.util.Locale

/// Orders locales by their language code.
class LocaleLanguageComparator : Comparator<Locale> {
    override fun compare(a: Locale, b: Locale): Int {
        // Region and variant are ignored, so en-US and en-GB compare equal.
        return compareValues(a.language, b.language)
    }
}
