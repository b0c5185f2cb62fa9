/*
 * Holds one row of the books table in column order; only book_local can change after a download.
 */
package org.selvitix.booksstock.model

data class Book(
    val id: Int,
    val title: String,
    val author: String,
    val genre: String,
    val poster: String,
    val page: Int,
    val pages: Int,
    val fav: Int,
    var book_local: String
)
