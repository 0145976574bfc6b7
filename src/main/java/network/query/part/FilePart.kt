/*
 * Multipart part backed by a file; its name and length are read from the file on each access, and
 * it has no text content.
 */
package network.query.part

import java.io.File

class FilePart(name: String, override val file: File) : MultipartPart(name) {
    override val fileName: String get() = file.name

    override val length: Long get() = file.length()

    override val content: String? = null

    override val isFile: Boolean get() = true

    override val isText: Boolean get() = false
}
