package com.altatix.codemap.health

import com.altatix.client.response.HealthResponse

/** The report after a batch of scan verdicts, how many were kept, and why the others were skipped. */
data class HealthValidated(val health: HealthResponse, val kept: Int, val skipped: List<String>)
