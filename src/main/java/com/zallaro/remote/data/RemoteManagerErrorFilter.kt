package com.zallaro.remote.data

import com.zallaro.remote.data.remote.RemoteManagerError

/** Whether an element is a [RemoteManagerError]; used to filter a cause chain. */
internal fun Any?.isRemoteManagerError(): Boolean = this is RemoteManagerError
