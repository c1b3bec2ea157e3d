/*
 * Reports whether context references were absent, invalid with a reason, or valid with parsed
 * references.
 */
package com.zallaro.remote.chat

internal sealed interface ContextReferencesResult {
    data object Absent : ContextReferencesResult
    data class Invalid(val reason: String) : ContextReferencesResult
    /**
     * A valid result carries the parsed references together with the remaining userText.
     */
    data class Valid(
        val references: List<ContextReferenceMetadata>,
        val userText: String
    ) : ContextReferencesResult
}
