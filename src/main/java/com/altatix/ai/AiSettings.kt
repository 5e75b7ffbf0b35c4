package com.altatix.ai

/**
 * The model provider as configured: whether AI is on, the provider's name, the main and light
 * models, and whether the model reads the folder itself.
 */
data class AiSettings(
    val available: Boolean,
    val provider: String,
    val model: String,
    val lightModel: String?,
    val readsFolder: Boolean,
)
