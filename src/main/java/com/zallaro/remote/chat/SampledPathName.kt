/*
 * Maps a file-history mutation file to its path as a character sequence.
 */
package com.zallaro.remote.chat

import com.zallaro.remote.rcp.RcpFileHistoryMutationFile

private object SampledPathName : (RcpFileHistoryMutationFile) -> CharSequence {
    override fun invoke(file: RcpFileHistoryMutationFile): CharSequence = file.path
}
