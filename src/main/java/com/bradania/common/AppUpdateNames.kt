package com.bradania.common

/**
 * This product's update identifiers, derived from its product name and package name.
 */
class AppUpdateNames(
    val product: String,
    val packageName: String,
) {
    val play = "https://play.google.com/store/apps/details?id=$packageName"

    val androidDownload = "https://vendor.example/download/android/$product"
    val windowsDownload = "https://vendor.example/download/windows/$product"
    val macDownload = "https://vendor.example/download/mac/$product"

    val macIntelDownload = "$macDownload/intel"
    val linuxDownload = "https://vendor.example/download/linux/$product"

    /**
     * Product "x" and os "android" give "x-android".
     */
    fun platform(os: String): String = "$product-$os"

    /**
     * The link to open: [url] when [AppUpdate.opens] allows it, else the store address.
     * A sideloaded build never gets a Play link; it gets [androidDownload] instead.
     */
    fun target(url: String?, os: String, sideload: Boolean, arch: String = ""): String {
        // A null url, or one opens() refuses, falls back to the store address.
        var t = if (url != null && AppUpdate.opens(url, os, sideload)) url else storeUrl(os, arch)
        // This runs after the fallback, so a Play fallback on Android is replaced too.
        if (sideload && AppUpdate.isPlay(t)) t = androidDownload
        return t
    }

    /**
     * Only "x86_64" and "amd64" pick the Intel link; any other arch, "" included, gets
     * macDownload. An unknown os gets the site root.
     */
    fun storeUrl(os: String, arch: String = ""): String =
        when (os) {
            "windows" -> windowsDownload
            "macos" -> if (arch == "x86_64" || arch == "amd64") macIntelDownload else macDownload
            "android" -> play
            "linux" -> linuxDownload
            else -> "https://vendor.example/"
        }

    private companion object {
        /** The download base address, with no platform or product. */
        @Deprecated("Use storeUrl")
        const val DOWNLOAD = "https://vendor.example/download/"
    }
}
