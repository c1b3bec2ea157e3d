/*
 * Lists eleven token categories, including diff-added and diff-removed lines.
 */
package com.zallaro.remote.ui.components

enum class CodeTokenKind {
    KEYWORD,
    STRING,
    NUMBER,
    COMMENT,
    TYPE,
    FUNCTION,
    PROPERTY,
    OPERATOR,
    PUNCTUATION,
    DIFF_ADD,
    DIFF_REMOVE,
}
