/*
 * Writes a length-prefixed package format, and unpacks either that format or a zip archive into a
 * directory, streaming everything through 64 KiB buffers instead of loading whole files. pack
 * emits RSG2 records; unpack sniffs the first four bytes to pick zip, RSG1 or RSG2 parsing;
 * verifyIntact re-reads an RSG2 file and checks each record's CRC32 without writing anything.
 * Every extracted path passes through safeDestination, and the shared constants cap entry counts,
 * path lengths and per-entry sizes. unpack throws PackageException for rejected input, while
 * verifyIntact turns any failure into false.
 */
package app.torvimex.android.core.imports

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.util.zip.CRC32
import java.util.zip.ZipInputStream

/** .rsg package. Stream-IO only: a package can be large.
 *  Reads the legacy RSG1 (no checksums) and default RSG2 (CRC32-guarded) formats. */
object Rsg {
    // Decompression (zip-bomb) guards.
    const val MAX_ENTRIES = 100_000
    /**
     * Counted in UTF-8 bytes, so non-ASCII paths reach the limit with fewer characters.
     */
    const val MAX_PATH_BYTES = 1024
    /**
     * 4 GiB, or 4,294,967,296 bytes, which exceeds Int, hence the Long literal.
     */
    const val MAX_FILE_BYTES: Long = 4L * 1024 * 1024 * 1024

    /**
     * Subclasses IOException, so callers that already catch IOException also receive these
     * rejections.
     */
    class PackageException(message: String) : IOException(message)

    /** Reject traversal/absolute/NUL paths and containing-dir escape (Zip-Slip) before writing. */
    fun safeDestination(path: String, destDir: File): File {
        /**
         * Every slash-separated segment must be non-empty and not "." or "..", so "a//b", "a/" and
         * "./a" are all refused.
         */
        val bad = path.isEmpty() ||
            path.toByteArray(Charsets.UTF_8).size > MAX_PATH_BYTES ||
            path.startsWith("/") ||
            path.contains('\\') || path.contains('\u0000') ||
            path.split('/').any { it == ".." || it == "." || it.isEmpty() }
        if (bad) throw PackageException("unsafe path")
        /**
         * Canonicalising both sides resolves symlinks and relative parts before the containment
         * check.
         */
        val root = destDir.canonicalFile
        val dest = File(root, path).canonicalFile
        /**
         * The appended separator stops root "/out" from accepting "/outside/x", and it also
         * rejects a destination equal to the root itself.
         */
        if (!dest.path.startsWith(root.path + File.separator)) throw PackageException("unsafe path")
        return dest
    }

    /** Stream the RSG2 data segment continuously, verifying each entry's trailing CRC32
     *  (no whole-archive buffer). Returns false on a bad/truncated archive. */
    fun verifyIntact(file: File): Boolean = runCatching {
        // runCatching turns any exception, such as EOFException from a truncated file, into false.
        DataInputStream(BufferedInputStream(file.inputStream(), 64 * 1024)).use { input ->
            val sig = ByteArray(4); input.readFully(sig)
            // RSG1 and zip files return false here because they carry no per-entry checksum.
            if (String(sig, Charsets.UTF_8) != "RSG2") return@use false
            val count = input.readInt()
            if (count < 0 || count > MAX_ENTRIES) return@use false
            val buffer = ByteArray(64 * 1024)
            repeat(count) {
                val pathLen = input.readInt()
                if (pathLen < 0 || pathLen > MAX_PATH_BYTES) return@use false
                // The path bytes are read only to advance the stream to the length field.
                input.readFully(ByteArray(pathLen)) // skip, unused
                val dataLen = input.readLong()
                if (dataLen < 0 || dataLen > MAX_FILE_BYTES) return@use false
                val crc = CRC32()
                var remaining = dataLen
                while (remaining > 0) {
                    // Reads in chunks of at most 64 KiB; a 100,000-byte entry is read as 65,536
                    // and then 34,464 bytes.
                    val n = minOf(buffer.size.toLong(), remaining).toInt()
                    input.readFully(buffer, 0, n)
                    crc.update(buffer, 0, n)
                    remaining -= n
                }
                // The stored CRC is a signed Int; masking gives its unsigned value, so -1 compares
                // equal to 4,294,967,295.
                if ((input.readInt().toLong() and 0xFFFF_FFFFL) != crc.value) return@use false
            }
            // Bytes after the last entry are not examined.
            true
        }
    }.getOrDefault(false)

    /** Explode a `.rsg`/`.zip` into `destDir` with Zip-Slip + zip-bomb protection. Returns
     *  relative-path → File for every entry. Format from magic: `PK` zip, `RSG1` no-checksum,
     *  `RSG2` checksummed; anything else is rejected. */
    fun unpack(file: File, destDir: File): Map<String, File> {
        destDir.mkdirs()
        val sig = ByteArray(4)
        // A file shorter than four bytes fails here before any format is chosen.
        file.inputStream().use { if (it.read(sig) != 4) throw PackageException("invalid package size") }
        // ISO-8859-1 maps each byte to exactly one char, so the comparison matches the raw bytes.
        val magic = String(sig, Charsets.ISO_8859_1)
        if (magic.startsWith("PK")) return unpackZip(file, destDir)
        if (magic != "RSG1" && magic != "RSG2") throw PackageException("invalid package signature")
        val out = LinkedHashMap<String, File>()
        DataInputStream(BufferedInputStream(file.inputStream(), 64 * 1024)).use { input ->
            input.readFully(ByteArray(4)) // skip already-sniffed magic
            val count = input.readInt()
            if (count < 0 || count > MAX_ENTRIES) throw PackageException("package too large")
            val buffer = ByteArray(64 * 1024)
            repeat(count) {
                val pathLen = input.readInt()
                if (pathLen < 0 || pathLen > MAX_PATH_BYTES) throw PackageException("unsafe path")
                val path = String(ByteArray(pathLen).also { input.readFully(it) }, Charsets.UTF_8)
                val dataLen = input.readLong()
                if (dataLen < 0 || dataLen > MAX_FILE_BYTES) throw PackageException("package too large")
                // The path is checked before the output file is opened, so no bytes are written
                // for a rejected path.
                val dest = safeDestination(path, destDir)
                dest.parentFile?.mkdirs()
                val crc = CRC32()
                BufferedOutputStream(dest.outputStream(), 64 * 1024).use { sink ->
                    var remaining = dataLen
                    while (remaining > 0) {
                        val n = minOf(buffer.size.toLong(), remaining).toInt()
                        // Only truncation inside the data becomes a PackageException; EOF while
                        // reading a length field propagates as EOFException.
                        try { input.readFully(buffer, 0, n) } catch (e: EOFException) { throw PackageException("file data overflow") }
                        crc.update(buffer, 0, n); sink.write(buffer, 0, n); remaining -= n
                    }
                }
                // Only RSG2 has a trailing CRC, so reading it for RSG1 would misalign the next
                // record. A mismatch is detected after the file has already been written.
                if (magic == "RSG2" && (input.readInt().toLong() and 0xFFFF_FFFFL) != crc.value) {
                    throw PackageException("checksum mismatch")
                }
                // A repeated path overwrites the earlier file and map value.
                out[path] = dest
            }
        }
        return out
    }

    private fun unpackZip(file: File, destDir: File): Map<String, File> {
        val out = LinkedHashMap<String, File>()
        var count = 0
        ZipInputStream(BufferedInputStream(file.inputStream())).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                // Directory entries are neither counted nor written; parent directories come from
                // mkdirs below.
                if (entry.isDirectory) continue
                if (++count > MAX_ENTRIES) throw PackageException("package too large")
                val dest = safeDestination(entry.name, destDir)
                dest.parentFile?.mkdirs()
                var written = 0L
                dest.outputStream().buffered().use { sink ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        val n = zip.read(buf); if (n < 0) break
                        written += n
                        // The cap applies to the bytes actually decompressed, not to the size the
                        // entry declares.
                        if (written > MAX_FILE_BYTES) throw PackageException("package too large")
                        sink.write(buf, 0, n)
                    }
                }
                out[entry.name] = dest
            }
        }
        return out
    }

    /** Write a package: magic `RSG2`, file count, then `[path len][path][data len][data][crc]`. */
    fun pack(files: Map<String, File>, dest: File) {
        dest.parentFile?.mkdirs()
        DataOutputStream(BufferedOutputStream(dest.outputStream(), 64 * 1024)).use { out ->
            out.write("RSG2".toByteArray(Charsets.UTF_8))
            // Record order follows the map's iteration order.
            out.writeInt(files.size)
            val buffer = ByteArray(64 * 1024)
            for ((path, source) in files) {
                val pathBytes = path.toByteArray(Charsets.UTF_8)
                out.writeInt(pathBytes.size)
                out.write(pathBytes)
                // The declared length is taken from File.length() before the data is streamed.
                out.writeLong(source.length())
                val crc = CRC32()
                source.inputStream().use { input ->
                    while (true) {
                        val n = input.read(buffer)
                        if (n < 0) break
                        crc.update(buffer, 0, n)
                        out.write(buffer, 0, n)
                    }
                }
                // crc.value lies between 0 and 2^32-1; toInt keeps the low 32 bits, so
                // 4,294,967,295 is stored as -1, and readers mask it back.
                out.writeInt(crc.value.toInt()) // low 32 bits of CRC32
            }
        }
    }
}
