package com.zallaro.remote.upgrade

/**
 * Top-level, so one instance is shared across view models for the whole process.
 */
private val appUpgradeProcessPresentationState = AppUpgradeProcessPresentationState()
