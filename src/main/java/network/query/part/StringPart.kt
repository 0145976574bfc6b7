/*
 * Multipart part holding inline text, with no file or file name.
 */
package network.query.part

import java.io.File

class StringPart(name: String, content: String) : MultipartPart(name) {
    override val content: String = content

    /**
     * Counts UTF-16 chars of the content, not bytes in any encoding; "ab" gives 2.
     */
    override val length: Long get() = content.length.toLong()

    override val fileName: String? = null

    override val file: File? = null

    override val isFile: Boolean get() = false

    override val isText: Boolean get() = true
}
