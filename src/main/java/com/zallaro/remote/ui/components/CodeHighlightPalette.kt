/*
 * Holds the colors used for code highlighting and resolves a token kind to its color. As a data
 * class, palettes with the same colors compare equal, and copy can change single colors.
 */
package com.zallaro.remote.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Highlight palette. Provides one [Color] per [CodeTokenKind].
 */
data class CodeHighlightPalette(
    val keyword: Color,
    val string: Color,
    val number: Color,
    val comment: Color,
    val type: Color,
    val function: Color,
    val property: Color,
    val operator: Color,
    val punctuation: Color,
    val diffAdd: Color,
    val diffRemove: Color,
) {
    /**
     * The when has no else branch, so a new CodeTokenKind constant fails compilation until a
     * matching field and branch exist here.
     */
    fun colorFor(kind: CodeTokenKind): Color = when (kind) {
        CodeTokenKind.KEYWORD -> keyword
        CodeTokenKind.STRING -> string
        CodeTokenKind.NUMBER -> number
        CodeTokenKind.COMMENT -> comment
        CodeTokenKind.TYPE -> type
        CodeTokenKind.FUNCTION -> function
        CodeTokenKind.PROPERTY -> property
        CodeTokenKind.OPERATOR -> operator
        CodeTokenKind.PUNCTUATION -> punctuation
        CodeTokenKind.DIFF_ADD -> diffAdd
        CodeTokenKind.DIFF_REMOVE -> diffRemove
    }
}
