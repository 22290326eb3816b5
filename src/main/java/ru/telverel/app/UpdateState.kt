package ru.telverel.app

/**
 * Default progress of -1 marks no progress value yet.
 */
data class UpdateState(
    val message: String,
    val busy: Boolean = false,
    val progress: Int = -1,
    val available: UpdateManifest? = null,
    val ready: Boolean = false,
    val installing: Boolean = false,
)
