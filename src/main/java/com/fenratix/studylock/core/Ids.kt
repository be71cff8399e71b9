/*
 * Makes new identifiers as random UUID strings in upper case.
 */
package com.fenratix.studylock.core

import java.util.UUID

object Ids {
    fun new(): String = UUID.randomUUID().toString().uppercase()
}
