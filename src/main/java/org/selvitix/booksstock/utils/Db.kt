/*
 * Keeps one SQLite handle; open must run before any other call because db is lateinit. favBooks
 * turns rows with fav 1 and archive 0 into Book objects, and every setter goes through update,
 * which binds the value and id as parameters and puts only the column name into the SQL.
 */
package org.selvitix.booksstock.utils

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import org.selvitix.booksstock.model.Book

/** Books, each with a favourite and an archive flag. */
object Db {
    lateinit var db: SQLiteDatabase

    fun open(context: Context) {
        db = context.openOrCreateDatabase("books.db", Context.MODE_PRIVATE, null)
        db.execSQL("CREATE TABLE IF NOT EXISTS books (_id INTEGER PRIMARY KEY, title TEXT, author TEXT, genre TEXT, " +
            "poster TEXT, page INTEGER, pages INTEGER, fav INTEGER, book_local TEXT, archive INTEGER DEFAULT 0)")
    }

    fun favBooks() = ArrayList<Book>().apply {
        db.rawQuery("SELECT * FROM books WHERE fav = 1 AND archive = 0", null).use {
            // Columns are read by position, so the CREATE TABLE order must match the Book
            // constructor; archive, column 9, is never read.
            while (it.moveToNext()) add(Book(it.getInt(0), it.getString(1), it.getString(2), it.getString(3),
                it.getString(4), it.getInt(5), it.getInt(6), it.getInt(7), it.getString(8)))
        }
    }

    /**
     * A fav of 2 or any other value reads as false, and an id with no row makes longForQuery
     * throw.
     */
    fun isFav(id: Int) = DatabaseUtils.longForQuery(db, "SELECT fav FROM books WHERE _id = ?", arrayOf("$id")) == 1L

    fun setFav(id: Int, fav: Boolean) = update(id, "fav", if (fav) 1 else 0)

    fun addBookToArchive(id: Int) = update(id, "archive", 1)

    fun setBookLocal(id: Int, path: String) = update(id, "book_local", path)

    private fun update(id: Int, column: String, value: Any) =
        db.execSQL("UPDATE books SET $column = ? WHERE _id = ?", arrayOf(value, id))
}
