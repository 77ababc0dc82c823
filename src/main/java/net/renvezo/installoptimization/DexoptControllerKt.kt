package net.renvezo.installoptimization

/**
 * A null or blank query gives an empty list, and "  foo  bar " gives ["foo", "bar"].
 */
fun appSearchTerms(query: CharSequence?): List<String> =
    query?.trim()
        ?.takeIf(CharSequence::isNotEmpty)
        ?.split(searchSeparator)
        .orEmpty()

/**
 * \p{Z} also splits on Unicode spaces such as no-break space, which \s alone misses.
 */
private val searchSeparator = Regex("[\\s\\p{Z}]+")
