/*
 * Runs Robolectric tests of FavActivity against the real Db and a local HTTP server, which starts
 * once for the class. setUp opens the database and points downloads at that server before each
 * test. start inserts rows, opens the activity and returns its list rows. Downloads and image
 * loads finish off the main thread, so waitFor keeps idling the looper and polling until a
 * condition holds.
 */
package org.selvitix.booksstock

import android.content.DialogInterface.*
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.*
import android.widget.*
import com.sun.net.httpserver.HttpServer
import kotlinx.android.synthetic.main.book_item.view.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import org.selvitix.booksstock.utils.*
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class FavActivityTest {
    companion object {
        // /books/1 and /p.png on 127.0.0.1, else error 500
        val url = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
            createContext("/") {
                val body = mapOf("/books/1" to "book".toByteArray(),
                    "/p.png" to File("src/main/res/drawable/ic_fav_full.png").readBytes())[it.requestURI.path]
                // Any other path maps to null, giving status 500 with length -1, which sends no
                // body.
                it.sendResponseHeaders(if (body == null) 500 else 200, body?.size?.toLong() ?: -1)
                it.responseBody.use { out -> body?.let(out::write) }
            }
            start()
            "http://127.0.0.1:${address.port}/"
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: FavActivity
    /**
     * The content view's first child is the ListView passed to setContentView.
     */
    private val list get() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ListView

    @Before
    fun setUp() {
        Db.open(app)
        ContentLoader.server = url + "books/"
    }

    private fun start(vararg books: Array<Any>): List<View> {
        // Parameters are id, poster, page, fav and archive; pages is always 10 and book_local
        // starts empty.
        for (b in books) Db.db.execSQL("INSERT INTO books VALUES (?, 'T', 'A', 'G', ?, ?, 10, ?, '', ?)", b)
        activity = Robolectric.buildActivity(FavActivity::class.java).setup().get()
        // The looper is idled before each lookup so that pending layout has created the rows.
        return books.indices.map { idle(); list.getChildAt(it) }
    }

    private fun book(id: Int, page: Int = 1, fav: Int = 1, archive: Int = 0) = arrayOf<Any>(id, url + "p.png", page, fav, archive)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(done: () -> Boolean) {
        // Polls up to 200 times at 25 ms, about 5 seconds, then fails.
        repeat(200) { idle(); if (done()) return; Thread.sleep(25) }
        fail()
    }

    /**
     * The shadow records which resource id the drawable was created from.
     */
    private fun icon(view: ImageView) = shadowOf(view.drawable).createdFromResId

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun listsFavouritesNotArchived() {
        // Book 3 has fav 0 and book 4 has archive 1, so only books 1 and 2 are listed.
        val rows = start(book(1), book(2, page = 3), book(3, fav = 0), book(4, archive = 1))
        assertEquals(2, list.adapter.count)
        // Page 1 is shown as the not-yet-read text, while page 3 below shows a part count out of
        // 10 pages.
        assertEquals("TAGне прочитана", rows[0].run { listOf(title_tv, author_tv, genre_tv, pages_tv) }.joinToString("") { it.text })
        assertEquals("часть 3 из 10", rows[1].pages_tv.text)
        assertEquals(R.drawable.ic_fav_full, icon(rows[0].fav_iv))
        waitFor { rows[0].image_iv.drawable != null }
    }

    @Test
    fun darkTheme() {
        // Written before start so the adapter sees the flag when it builds the rows.
        app.getSharedPreferences(Helper.PREFERENCES_NAME, 0).edit().putBoolean("theme_dark", true).commit()
        assertEquals(app.getColor(R.color.colorDarkPrimary), (start(book(1))[0].root_view.background as ColorDrawable).color)
    }

    @Test
    fun tapOpensBook() {
        start(book(5))[0].main_l.performClick()
        assertTrue(activity.isFinishing)
        // A tap finishes the activity with result code 1 and the book id in the "_id" extra.
        shadowOf(activity).run { assertEquals(1, resultCode); assertEquals(5, resultIntent.getIntExtra("_id", 0)) }
    }

    @Test
    fun favouriteToggles() {
        val fav = start(book(1))[0].fav_iv
        // The first click clears the favourite and the second sets it again, each with its own
        // toast.
        for ((state, text) in listOf(false to R.string.text_fav_remove, true to R.string.text_fav_add)) {
            fav.performClick()
            // Rebinds the row so that the icon is read again from the new state.
            list.adapter.getView(0, list.getChildAt(0), list)
            assertEquals(state, Db.isFav(1))
            assertEquals(if (state) R.drawable.ic_fav_full else R.drawable.ic_fav_empty, icon(fav))
            assertEquals(app.getString(text), toast())
        }
    }

    @Test
    fun archiveAsksThenDropsRow() {
        start(book(1), book(2))
        // Negative comes first and must keep book 1; positive then archives it.
        for (button in listOf(BUTTON_NEGATIVE, BUTTON_POSITIVE)) {
            list.getChildAt(0).delete_iv.performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(app.getString(R.string.dialog_archive_add), shadowOf(dialog).message)
            dialog.getButton(button).performClick()
            idle()
        }
        assertEquals(listOf(2), Db.favBooks().map { it.id })
        assertEquals(1, list.childCount)
        assertEquals(app.getString(R.string.text_archive_add), toast())
    }

    @Test
    fun downloadFetchesBookOnce() {
        val buttons = start(book(1), book(2), book(3)).map { it.download_iv }
        // A file for book 3 already exists, so its button should hide without any request.
        File(activity.filesDir, "3").writeText("old")
        buttons[0].performClick()
        waitFor { buttons[0].visibility == View.GONE }
        assertEquals("book", File(Db.favBooks()[0].book_local).readText())
        assertTrue(toast().startsWith("Книга загружена"))
        buttons[1].performClick()
        // The server serves only /books/1, so book 2 gets a 500 and the error toast, and its
        // button stays visible.
        waitFor { toast().startsWith("Ошибка") }
        assertEquals(View.VISIBLE, buttons[1].visibility)
        buttons[2].performClick()
        // Checked without waiting, since an existing file needs no background thread.
        assertEquals(View.GONE, buttons[2].visibility)
    }
}
