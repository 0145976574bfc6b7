/*
 * Describes a part so that callers can tell from isFile or isText whether to read file and
 * fileName or content. length gives the part's size.
 */
package network.query.part

import java.io.File

/**
 * One part of a multipart/form-data body: a file, streamed from disk, or a text.
 */
abstract class MultipartPart(val name: String) {
    abstract val file: File?
    abstract val fileName: String?
    abstract val length: Long
    abstract val content: String?
    abstract val isFile: Boolean
    abstract val isText: Boolean
}
