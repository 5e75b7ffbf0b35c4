/*
 * One shared Jackson mapper with the Kotlin module; write serializes any value with it.
 */
package com.altatix.client

import tools.jackson.databind.json.JsonMapper
import tools.jackson.module.kotlin.KotlinModule

/** The project's JSON mapper: Kotlin data classes in and out, unknown fields ignored. */
object Json {
    /**
     * ModelJson also parses model answers with this mapper.
     */
    val mapper: JsonMapper = JsonMapper.builder().addModule(KotlinModule.Builder().build()).build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
