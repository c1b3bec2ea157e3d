/*
 * Keys each project by its id and ignores the index argument.
 */
package com.zallaro.remote.remote

private val RemoteProjectKey = { _: Int, project: RemoteProjectUi -> project.id }
