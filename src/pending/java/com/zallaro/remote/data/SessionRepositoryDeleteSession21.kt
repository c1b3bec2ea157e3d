/*
 * Removes one cached session row by its local id through the session DAO.
 */
package com.zallaro.remote.data

internal class SessionRepositoryDeleteSession21(
    private val repository: SessionRepository,
    private val localSessionId: String,
) {
    suspend operator fun invoke() {
        repository.sessionDao.deleteById(localSessionId)
    }
}
