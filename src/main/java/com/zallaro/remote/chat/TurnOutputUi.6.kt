package com.zallaro.remote.chat

private val REMOTE_DIFF_HUNK_REGEX = Regex("""^@@ -(\d+)(?:,\d+)? \+(\d+)(?:,\d+)? @@""")

// Parses unified diff text into lines carrying old/new line numbers, and records where each hunk starts.
fun remoteDiffDocument(content: String): RemoteDiffDocument {
    // A trailing newline leaves one empty last element. Dropping it avoids a phantom unnumbered
    // context line.
    val rawLines = content.split('\n').let { lines ->
        if (lines.lastOrNull().orEmpty().isEmpty()) lines.dropLast(1) else lines
    }
    val hunkIndices = mutableListOf<Int>()
    var oldLineNumber: Int? = null
    var newLineNumber: Int? = null
    return RemoteDiffDocument(
        rawLines.mapIndexed { index, text ->
            val hunk = REMOTE_DIFF_HUNK_REGEX.find(text)
            if (hunk != null) {
                // "@@ -12,3 +14,4 @@" sets old to 12 and new to 14. Counts are ignored.
                oldLineNumber = hunk.groupValues[1].toInt()
                newLineNumber = hunk.groupValues[2].toInt()
                hunkIndices += index
                RemoteDiffLine(index, text, RemoteDiffLineKind.Hunk, null, null)
            } else when {
                // Header prefixes are checked before "+" and "-" so that "--- " and "+++ " file
                // lines are never counted as deletions or additions.
                text.startsWith("diff --git ") || text.startsWith("index ") ||
                    text.startsWith("Index: ") || text.startsWith("--- ") ||
                    text.startsWith("+++ ") || text.startsWith("\\ No newline at end of file") ||
                    (text.isNotEmpty() && text.all { it == '=' }) ->
                    RemoteDiffLine(index, text, RemoteDiffLineKind.FileHeader, null, null)
                text.startsWith("+") -> {
                    val line = newLineNumber
                    newLineNumber = line?.plus(1)
                    RemoteDiffLine(index, text, RemoteDiffLineKind.Addition, null, line)
                }
                text.startsWith("-") -> {
                    val line = oldLineNumber
                    oldLineNumber = line?.plus(1)
                    RemoteDiffLine(index, text, RemoteDiffLineKind.Deletion, line, null)
                }
                // Before the first hunk both numbers are null, so such lines stay unnumbered.
                text.startsWith(" ") && oldLineNumber != null && newLineNumber != null -> {
                    val oldLine = oldLineNumber
                    val newLine = newLineNumber
                    oldLineNumber = oldLine?.plus(1)
                    newLineNumber = newLine?.plus(1)
                    RemoteDiffLine(index, text, RemoteDiffLineKind.Context, oldLine, newLine)
                }
                else -> RemoteDiffLine(index, text, RemoteDiffLineKind.Context, null, null)
            }
        },
        hunkIndices,
    )
}
