package com.zallaro.remote.ui.i18n

fun getMobileStringResources(): Map<String, Int> = mobileStringResources
fun getMobileSourceKeys(): Map<String, String> = mobileSourceKeys
fun getMobileSourceTemplates(): List<MobileSourceTemplate> = mobileSourceTemplates
