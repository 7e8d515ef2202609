package com.bradania.respond.ui

/**
 * The launch-time options. `scene` names one screen to open directly;
 * `reset` forgets the persisted UI state first.
 */
data class LaunchOptions(
    val reset: Boolean = false,
    val scene: String? = null,
) {
    companion object {
        /**
         * Equal to the defaults: no reset and no scene. RespondPlatform.launch returns this unless
         * a platform overrides it.
         */
        val NONE = LaunchOptions()
    }
}
