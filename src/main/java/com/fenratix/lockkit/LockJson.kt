package com.fenratix.lockkit

import kotlinx.serialization.json.Json

/**
 * The one Json setup shared by every stored file: keys from other versions are ignored, and
 * defaults are written so each file stays complete.
 */
val lockJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    prettyPrint = true
}
