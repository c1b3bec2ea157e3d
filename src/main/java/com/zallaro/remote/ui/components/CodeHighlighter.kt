/*
 * Turns source text into colored token spans for code blocks. A language word is lowercased and
 * mapped through an alias table to a keyword set. highlightCode then scans the text once, left to
 * right, and emits non-overlapping spans in order; diff text is instead handled one line at a
 * time. buildHighlightedCode appends the unchanged text and styles each span with the palette
 * color for its kind, so span offsets always match the text.
 */
package com.zallaro.remote.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString

/**
 * One set serves java and c, and every alias that maps to c, such as cpp, cs and swift.
 */
private val C_LIKE_KEYWORDS = setOf(
    "if", "else", "for", "while", "do", "return", "break", "continue", "switch", "case", "default",
    "try", "catch", "finally", "throw", "new", "class", "interface", "enum", "public", "private",
    "protected", "static", "final", "abstract", "import", "package", "true", "false", "null", "this",
    "super", "void", "int", "long", "float", "double", "boolean", "char", "byte", "short", "const",
    "struct", "typedef", "extends", "implements", "instanceof", "throws", "sizeof", "goto", "auto",
)

/**
 * Keyed by lowercased canonical names. Any other language, for example yaml, gets an empty set and
 * so no keyword spans.
 */
private val KEYWORDS: Map<String, Set<String>> = mapOf(
    "kotlin" to setOf(
        "fun", "val", "var", "if", "else", "when", "for", "while", "do", "return", "break", "continue",
        "class", "object", "interface", "enum", "data", "sealed", "open", "override", "private",
        "public", "internal", "protected", "import", "package", "true", "false", "null", "this",
        "super", "is", "as", "in", "try", "catch", "finally", "throw", "companion", "suspend", "inline",
        "typealias", "lateinit", "const", "abstract", "annotation", "by", "init",
    ),
    "java" to C_LIKE_KEYWORDS,
    "c" to C_LIKE_KEYWORDS,
    "javascript" to setOf(
        "function", "const", "let", "var", "if", "else", "for", "while", "do", "return", "break",
        "continue", "switch", "case", "default", "class", "extends", "new", "this", "super", "import",
        "export", "from", "async", "await", "try", "catch", "finally", "throw", "typeof", "instanceof",
        "true", "false", "null", "undefined", "of", "in", "interface", "type", "enum", "implements",
    ),
    "python" to setOf(
        "def", "class", "if", "elif", "else", "for", "while", "return", "import", "from", "as", "try",
        "except", "finally", "raise", "with", "lambda", "yield", "pass", "break", "continue", "and",
        "or", "not", "in", "is", "None", "True", "False", "async", "await", "global", "nonlocal",
    ),
    "go" to setOf(
        "func", "package", "import", "var", "const", "type", "struct", "interface", "map", "chan",
        "if", "else", "for", "range", "return", "switch", "case", "default", "go", "defer", "select",
        "break", "continue", "nil", "true", "false",
    ),
    "rust" to setOf(
        "fn", "let", "mut", "const", "struct", "enum", "impl", "trait", "pub", "use", "mod", "if",
        "else", "match", "for", "while", "loop", "return", "break", "continue", "self", "Self",
        "true", "false", "as", "ref", "move", "async", "await", "where", "unsafe", "dyn",
    ),
    "shell" to setOf(
        "if", "then", "else", "elif", "fi", "for", "while", "do", "done", "case", "esac", "function",
        "return", "in", "export", "local", "echo", "exit",
    ),
    "sql" to setOf(
        "select", "from", "where", "insert", "into", "values", "update", "set", "delete", "create",
        "table", "drop", "alter", "join", "left", "right", "inner", "on", "and", "or", "not", "null",
        "order", "by", "group", "having", "limit", "as", "distinct", "primary", "key", "index",
    ),
)

/**
 * Only exact lowercased matches are mapped. Other names pass through unchanged and are looked up
 * directly.
 */
private val LANGUAGE_ALIASES = mapOf(
    "kt" to "kotlin", "kts" to "kotlin", "js" to "javascript", "ts" to "javascript",
    "typescript" to "javascript", "jsx" to "javascript", "tsx" to "javascript", "py" to "python",
    "golang" to "go", "rs" to "rust", "sh" to "shell", "bash" to "shell", "zsh" to "shell",
    "cpp" to "c", "c++" to "c", "h" to "c", "cs" to "c", "csharp" to "c", "swift" to "c", "patch" to "diff",
)

/**
 * Each character is its own token, so "==" becomes two OPERATOR spans.
 */
private const val OPERATORS = "+-*/%=<>!&|^~?:"
/**
 * A dot is a PUNCTUATION span, and the name right after it can become a PROPERTY.
 */
private const val PUNCTUATION = "{}[]();,."

/**
 * Token spans of [code] for [language] (a fence info word such as "kotlin" or "py"). A diff marks
 * whole added and removed lines. Other code gets comments, strings, numbers, keywords of the
 * language, types (capitalised names), function calls, properties after a dot, operators and
 * punctuation; an unknown language gets all of these but keywords.
 */
fun highlightCode(code: String, language: String?): List<CodeHighlightSpan> {
    // For example, "Py" becomes "py" and then "python". A null language stays null and finds no
    // keywords.
    val lang = language?.lowercase()?.let { LANGUAGE_ALIASES[it] ?: it }
    val spans = ArrayList<CodeHighlightSpan>()
    // In a diff, a line starting with "+" or "-" gets one span, and headers such as "+++" count
    // too. Offsets step by the line length plus one for the newline. For "+a\n-b" the spans are
    // 0..2 added and 3..5 removed.
    if (lang == "diff") {
        var start = 0
        for (line in code.split('\n')) {
            val kind = when {
                line.startsWith("+") -> CodeTokenKind.DIFF_ADD
                line.startsWith("-") -> CodeTokenKind.DIFF_REMOVE
                else -> null
            }
            if (kind != null) spans.add(CodeHighlightSpan(start, start + line.length, kind))
            start += line.length + 1
        }
        return spans
    }
    val keywords = KEYWORDS[lang].orEmpty()
    // Only SQL matches keywords case-insensitively, so "SELECT" matches "select". Only SQL treats
    // "--" as a line comment.
    val caseInsensitive = lang == "sql"
    val hashComments = lang == "python" || lang == "shell" || lang == "yaml" || lang == "ruby"
    var i = 0
    // Every branch advances i by at least one character, so the loop always ends.
    while (i < code.length) {
        val c = code[i]
        val start = i
        val kind: CodeTokenKind? = when {
            c.isWhitespace() -> { i++; null }
            // && binds tighter than ||, so this reads as three alternatives. A line comment stops
            // before its newline, or at the end of the text.
            code.startsWith("//", i) && !hashComments || c == '#' && hashComments || code.startsWith("--", i) && caseInsensitive -> {
                i = code.indexOf('\n', i).let { if (it < 0) code.length else it }
                CodeTokenKind.COMMENT
            }
            code.startsWith("/*", i) && !hashComments -> {
                i = code.indexOf("*/", i + 2).let { if (it < 0) code.length else it + 2 }
                CodeTokenKind.COMMENT
            }
            // Triple quotes are recognised only for '"'. A backslash skips the next character, so
            // "a\"b" in quotes is one span. A one-character quote left open stops at the line
            // break.
            c == '"' || c == '\'' || c == '`' -> {
                val quote = if (code.startsWith("\"\"\"", i)) "\"\"\"" else c.toString()
                i += quote.length
                while (i < code.length && !code.startsWith(quote, i)) {
                    if (code[i] == '\\') i++
                    if (quote.length == 1 && i < code.length && code[i] == '\n') break
                    i++
                }
                // Clamped because an unclosed string would otherwise step past the end.
                i = minOf(code.length, i + quote.length)
                CodeTokenKind.STRING
            }
            // Letters, dots and underscores stay in the token, so "0x1F", "1_000" and "3.14f" are
            // each one NUMBER. A name such as "a1" never reaches here because it starts with a
            // letter.
            c.isDigit() -> {
                while (i < code.length && (code[i].isLetterOrDigit() || code[i] == '.' || code[i] == '_')) i++
                CodeTokenKind.NUMBER
            }
            // '$' and '@' may only start a name. "@Composable" is one word.
            c.isLetter() || c == '_' || c == '$' || c == '@' -> {
                i++
                while (i < code.length && (code[i].isLetterOrDigit() || code[i] == '_')) i++
                val word = code.substring(start, i)
                // Only spaces are skipped before the '(' check, so "foo (x)" is a call but a tab
                // before '(' is not.
                var after = i
                while (after < code.length && code[after] == ' ') after++
                val next = code.getOrNull(after)
                // Order matters. A keyword beats a call, so "if (" is KEYWORD. A call beats a
                // property, so ".map(" is FUNCTION. A capitalised word or an '@' name is TYPE.
                // Other plain names get no span.
                when {
                    (if (caseInsensitive) word.lowercase() else word) in keywords -> CodeTokenKind.KEYWORD
                    next == '(' -> CodeTokenKind.FUNCTION
                    start > 0 && code[start - 1] == '.' -> CodeTokenKind.PROPERTY
                    word[0].isUpperCase() || c == '@' -> CodeTokenKind.TYPE
                    else -> null
                }
            }
            c in OPERATORS -> { i++; CodeTokenKind.OPERATOR }
            c in PUNCTUATION -> { i++; CodeTokenKind.PUNCTUATION }
            else -> { i++; null }
        }
        // Whitespace, unknown characters and uncolored names add nothing, so gaps between spans
        // keep the default color.
        if (kind != null) spans.add(CodeHighlightSpan(start, i, kind))
    }
    return spans
}

/** [code] with each token colored by [palette]. */
fun buildHighlightedCode(code: String, language: String?, palette: CodeHighlightPalette): AnnotatedString =
    buildAnnotatedString {
        append(code)
        // The spans are recomputed on every call; nothing is cached.
        for (span in highlightCode(code, language)) {
            addStyle(SpanStyle(color = palette.colorFor(span.kind)), span.start, span.end)
        }
    }
