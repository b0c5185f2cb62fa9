/*
 * Shows favourite, unarchived books in a code-built ListView filled by FavAdapter.
 */
package org.selvitix.booksstock

import android.app.Activity
import android.os.Bundle
import android.widget.ListView
import org.selvitix.booksstock.adapter.FavAdapter
import org.selvitix.booksstock.utils.ContentLoader
import org.selvitix.booksstock.utils.Db

class FavActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Db.open(this)
        // Set before the adapter is built, because dir is lateinit and the download code reads it.
        ContentLoader.dir = filesDir
        setContentView(ListView(this).apply { adapter = FavAdapter(this@FavActivity, Db.favBooks()) })
    }
}
