package com.fenratix.lockkit

import java.io.File

/**
 * File helpers rooted at the directory passed to [init].
 */
object AppFiles {
    private var root: File? = null
    var name: String = "App"
        private set

    fun init(name: String, dir: File) {
        this.name = name
        dir.mkdirs()
        root = dir
    }

    /**
     * Throws IllegalStateException until init has run; use ready to check first.
     */
    val dir: File get() = checkNotNull(root) { "AppFiles.init wasn't called" }
    val ready: Boolean get() = root != null

    fun file(name: String) = File(dir, name)
    fun exists(name: String) = file(name).exists()
    /**
     * Last-modified time plus length, e.g. "1700000000000:42"; null when the file is absent.
     */
    fun stamp(name: String) = file(name).takeIf { it.exists() }?.let { "${it.lastModified()}:${it.length()}" }
    fun readText(name: String): String? = try { file(name).takeIf { it.exists() }?.readText() } catch (_: Exception) { null }

    /** Writes the text to a temp file first, then renames it over the target. */
    fun writeText(name: String, text: String) {
        val target = file(name)
        val tmp = File(dir, "$name.tmp")
        tmp.writeText(text)
        // renameTo can fail when the target exists on some filesystems, so the target is deleted
        // and the rename retried once.
        if (!tmp.renameTo(target)) { target.delete(); tmp.renameTo(target) }
    }
    fun delete(name: String) { file(name).delete() }
}
