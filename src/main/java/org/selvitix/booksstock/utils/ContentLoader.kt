/*
 * Stores each book as a file named by its id under dir, downloading it on a background thread from
 * server plus id. After writing the file, it records the path in both the Book and Db, then
 * reports success or an error message on the main thread.
 */
package org.selvitix.booksstock.utils

import android.os.Handler
import android.os.Looper
import org.selvitix.booksstock.model.Book
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

object ContentLoader {
    // A book's address is server + id
    var server = System.getProperty("booksstock.server", "http://localhost:8080/books/")
    lateinit var dir: File

    /**
     * dir must already be set; any existing file for the id counts, whatever it contains.
     */
    fun bookExists(id: Int) = File(dir, "$id").exists()

    fun downloadBook(book: Book, onSuccess: () -> Unit, onError: (String) -> Unit) {
        val main = Handler(Looper.getMainLooper())
        thread {
            try {
                val file = File(dir, "${book.id}")
                file.writeBytes(URL(server + book.id).readBytes())
                // The in-memory Book is updated too, so rows already bound see the path without a
                // reload.
                book.book_local = file.path
                Db.setBookLocal(book.id, file.path)
                main.post(onSuccess)
            } catch (e: Exception) {
                main.post { onError("Ошибка: $e") }
            }
        }
    }
}
