/*
 * Stores the vault's encrypted bytes in a fixed file inside dir, next to a temp file and a backup.
 * write puts the bytes in tmp and syncs them. It can copy the current main to bak through its own
 * temp file, then atomically moves tmp over main. changePassword checks that the stored content is
 * unchanged, removes bak and the temp files, and writes without rotation, so no copy of the old
 * file is left behind. The mutating methods are synchronized on the instance.
 */
package de.welranex.vorsorge

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.StandardCopyOption

/** Datenablage `mappe.dwvm` (mit `.tmp`/`.bak` zum atomaren Ersetzen); FileOutputStream.fd.sync() ruft fsync auf. */
class Store(private val dir: File) {

    private val main get() = File(dir, "mappe.dwvm")
    private val tmp get() = File(dir, "mappe.dwvm.tmp")
    private val bak get() = File(dir, "mappe.dwvm.bak")
    private val backupTemp get() = File(dir, "mappe.dwvm.bak.tmp")

    fun exists(): Boolean = main.isFile

    /** Gespeicherter Dateinhalt (nicht entschlüsselt). */
    fun read(): ByteArray? = if (main.isFile) main.readBytes() else null

    /** Letzte Sicherungsdatei (nicht entschlüsselt). */
    fun readBackup(): ByteArray? = if (bak.isFile) bak.readBytes() else null

    /** Ersetzt die Mappe nach Passwortwechsel; alte Sicherungen müssen vorher entfernt sein. */
    @Synchronized
    fun changePassword(expectedCurrent: ByteArray, replacement: ByteArray) {
        // The whole stored file must equal expectedCurrent byte for byte; a missing file also
        // fails.
        if (!main.isFile || !main.readBytes().contentEquals(expectedCurrent)) {
            throw VaultChangedDuringRotation()
        }
        // Any file that cannot be removed aborts the change before anything is written.
        for (file in listOf(backupTemp, tmp, bak)) {
            if (!removeKnownFile(file)) throw OldBackupNotRemoved()
        }
        write(replacement, true)
    }

    /** Ersetzt den Dateinhalt atomar; ein gleichzeitiger Speichervorgang darf nicht überlappen. */
    @Synchronized
    fun write(bytes: ByteArray, preserveBackup: Boolean = false) {
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Ordner nicht anlegbar")
        // Temp files are removed in finally only on failure, and the exception still propagates.
        var committed = false
        try {
            FileOutputStream(tmp).use {
                it.write(bytes)
                it.fd.sync()
            }

            // Im normalen Betrieb ersetzt die vorherige Datei die vorige Sicherung.
            if (!preserveBackup && looksLikeVault(main)) {
                rotateBackup()
            }
            Files.move(
                tmp.toPath(),
                main.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
            committed = true
        } finally {
            if (!committed) {
                tmp.delete()
                backupTemp.delete()
            }
        }
        // After a successful move tmp no longer exists, so these deletes only clear leftovers.
        tmp.delete()
        backupTemp.delete()
    }

    /** Sicherungsdatei atomar ersetzen; ein Fehler verhindert die anschliessende Umbenennung. */
    private fun rotateBackup() {
        FileOutputStream(backupTemp).use {
            main.inputStream().use { input -> input.copyTo(it) }
            it.fd.sync()
        }
        Files.move(
            backupTemp.toPath(),
            bak.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }

    /** Minimale Prüfung des Dateikopfs ohne Entschlüsselungsversuch. */
    private fun looksLikeVault(f: File): Boolean = try {
        f.inputStream().use { input ->
            val header = ByteArray(4)
            // A file shorter than four bytes gives false. An unreadable or missing file gives
            // false through the IOException catch.
            input.read(header) == 4 && header.contentEquals(VaultCrypto.MAGIC)
        }
    } catch (e: IOException) {
        false
    }

    /** Löscht Mappe und Sicherungsdateien; gibt nur echtes Fehlen von allen Dateien als Erfolg zurück. */
    @Synchronized
    fun delete(): Boolean = listOf(backupTemp, tmp, bak, main).all { removeKnownFile(it) }

    /** Entfernt eine Datei (keine Verzeichnisse); true, wenn sie danach sicher fehlt. */
    private fun removeKnownFile(file: File): Boolean {
        val path = file.toPath()
        return try {
            // A directory at the path is reported as failure without deleting anything. Links are
            // not followed, so a symlink itself is what gets removed.
            if (Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) return false
            Files.deleteIfExists(path)
            Files.notExists(path, LinkOption.NOFOLLOW_LINKS)
        } catch (e: IOException) {
            false
        } catch (e: SecurityException) {
            false
        }
    }

    /** Alle Dateien im Ordner. */
    fun files(): List<File> = dir.listFiles()?.toList() ?: emptyList()

    class OldBackupNotRemoved : IOException("Alte Sicherungsdatei nicht entfernt")

    class VaultChangedDuringRotation : IOException("Aktueller Tresor wurde geändert")
}
