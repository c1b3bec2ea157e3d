/*
 * Reports whether the held computer ID is a member of a given set.
 */
package com.zallaro.remote.data

private class ComputerConnectedPredicate(private val computerId: String) {

    suspend fun invoke(computerIds: Set<String>): Boolean {
        return computerId in computerIds
    }
}
