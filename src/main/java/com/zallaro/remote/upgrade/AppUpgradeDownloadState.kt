package com.zallaro.remote.upgrade

/** APK cache download progress. */
enum class AppUpgradeDownloadState { Idle, Downloading, Ready }
