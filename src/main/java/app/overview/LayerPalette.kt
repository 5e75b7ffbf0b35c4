package app.overview

import com.altatix.client.response.MapLayer

/**
 * Assigns each layer a color. Layers found by AI take the palette colors in turn; other layers
 * take their built-in color.
 */
internal class LayerPalette(layers: List<MapLayer>) {
    private val layerColors: Map<String, String>

    init {
        // The position in the palette that the next AI layer takes.
        var nextIndex = 0
        // With duplicate ids the last layer wins, but each AI duplicate still uses up a palette
        // color.
        layerColors = layers.associate { layer ->
            val color = if (layer.evidence == "ai") {
                // AI layers take palette colors in turn, and only they advance the counter. With
                // seven colors, the eighth AI layer wraps back to "blue" (7 % 7 = 0).
                palette[nextIndex++ % palette.size]
            } else {
                // A non-AI layer whose id has no built-in color gets "neutral".
                defaultColors[layer.id] ?: "neutral"
            }
            layer.id to color
        }
    }

    /** The color for a layer id, falling back to the built-in colors and then to "neutral". */
    fun colorOf(key: String): String =
        layerColors[key] ?: defaultColors[key] ?: "neutral"

    private companion object {
        /** Colors handed out in turn to AI layers. */
        val palette = listOf("blue", "green", "orange", "purple", "pink", "yellow", "red")

        /** Colors for built-in layers. */
        val defaultColors = mapOf(
            "api" to "blue",
            "middleware" to "purple",
            "service" to "green",
            "data" to "orange",
            "ui" to "pink",
            "external" to "yellow",
            "background" to "purple",
            "core" to "neutral",
            "utility" to "neutral",
            "config" to "neutral",
            "infra" to "yellow",
            "docs" to "blue",
            "test" to "neutral",
        )
    }
}
