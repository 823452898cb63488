package com.obrebex.app.data

// Any failure while loading the banner yields null.
private suspend fun WweSource.hubBannerOrNull(brand: Brand) = runCatching { hubBanner(brand) }.getOrNull()
