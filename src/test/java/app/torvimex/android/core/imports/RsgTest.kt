/*
 * Checks Rsg packages: packing, integrity checking and unpacking, legacy RSG1 and zip packages,
 * refusal of entry paths that leave the output directory, and an unknown header. unpacked maps
 * each entry's path to its text.
 */
package app.torvimex.android.core.imports

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RsgTest {
    @TempDir
    lateinit var dir: File

    private fun unpacked(pkg: File) = Rsg.unpack(pkg, File(dir, "out-" + pkg.name)).mapValues { it.value.readText() }

    @Test
    fun `a package is packed, checked and opened`() {
        val book = File(dir, "book.json").apply { writeText("""{"book":{"id":"b1"}}""") }
        val cover = File(dir, "cover.txt").apply { writeText("cover") }
        val pkg = File(dir, "book.rsg")
        // Entry paths are the map keys, so img/cover.txt lands in a subdirectory.
        Rsg.pack(mapOf("book.json" to book, "img/cover.txt" to cover), pkg)
        assertTrue(Rsg.verifyIntact(pkg))
        assertEquals(mapOf("book.json" to """{"book":{"id":"b1"}}""", "img/cover.txt" to "cover"), unpacked(pkg))

        val bytes = pkg.readBytes()
        // Flips the lowest bit of the sixth byte from the end, so the checksum no longer matches:
        // verifyIntact returns false and unpack throws.
        bytes[bytes.size - 6] = (bytes[bytes.size - 6].toInt() xor 1).toByte()
        val flipped = File(dir, "flipped.rsg").apply { writeBytes(bytes) }
        assertFalse(Rsg.verifyIntact(flipped))
        assertEquals("checksum mismatch", assertThrows(Rsg.PackageException::class.java) { unpacked(flipped) }.message)
        // A package cut to 20 bytes also fails the check.
        assertFalse(Rsg.verifyIntact(File(dir, "short.rsg").apply { writeBytes(bytes.copyOf(20)) }))
    }

    /**
     * Writes the RSG1 header, an entry count of 1, then the path length, the path bytes, a long
     * data length and the data.
     */
    private fun rsg1(path: String, data: String): File {
        val out = ByteArrayOutputStream()
        DataOutputStream(out).run {
            write("RSG1".toByteArray()); writeInt(1)
            writeInt(path.length); write(path.toByteArray()); writeLong(data.length.toLong()); write(data.toByteArray())
        }
        // The path's hash keeps each package's file name distinct.
        return File(dir, "legacy-${path.hashCode()}.rsg").apply { writeBytes(out.toByteArray()) }
    }

    private fun zip(path: String, data: String) = File(dir, "z-${path.hashCode()}.zip").apply {
        ZipOutputStream(outputStream()).use { it.putNextEntry(ZipEntry(path)); it.write(data.toByteArray()); it.closeEntry() }
    }

    @Test
    fun `legacy and zip packages open, and paths that escape are refused`() {
        val legacy = rsg1("a/b.txt", "old")
        assertEquals(mapOf("a/b.txt" to "old"), unpacked(legacy))
        // A legacy package still opens, though verifyIntact reports false for it.
        assertFalse(Rsg.verifyIntact(legacy))
        assertEquals(mapOf("c.txt" to "zipped"), unpacked(zip("c.txt", "zipped")))

        // A parent segment, an absolute path and a "." segment are all refused.
        for (pkg in listOf(zip("../evil.txt", "x"), rsg1("/etc/evil", "x"), rsg1("a/./b", "x"))) {
            assertEquals("unsafe path", assertThrows(Rsg.PackageException::class.java) { unpacked(pkg) }.message)
        }
        // Nothing was written above the output directory.
        assertFalse(File(dir, "evil.txt").exists())
        val unknown = File(dir, "x.rsg").apply { writeText("RSG9....") }
        // An unrecognised header is refused as well.
        assertThrows(Rsg.PackageException::class.java) { unpacked(unknown) }
    }
}
