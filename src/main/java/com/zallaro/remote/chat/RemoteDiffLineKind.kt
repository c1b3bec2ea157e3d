/*
 * Lists the five kinds a diff line can be tagged with.
 */
package com.zallaro.remote.chat

enum class RemoteDiffLineKind {
    Addition,
    Deletion,
    Hunk,
    FileHeader,
    Context
}
