/*
 * Shows a list of Book items as book_item rows and wires each row's actions. Tapping a row sends
 * the book id back to the hosting Activity and closes it. The star toggles the favourite flag in
 * Db, the delete icon archives the book after a confirmation, and the download icon fetches the
 * book through ContentLoader. The `items` list is the same list the base ArrayAdapter holds, so
 * `removeAt` changes what the list shows.
 */
package org.selvitix.booksstock.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Toast

import kotlinx.android.synthetic.main.book_item.view.*

import org.selvitix.booksstock.R
import org.selvitix.booksstock.model.Book
import org.selvitix.booksstock.utils.ContentLoader
import org.selvitix.booksstock.utils.Db
import org.selvitix.booksstock.utils.Helper
import org.selvitix.booksstock.utils.loadUrl
import org.jetbrains.anko.alert
import org.jetbrains.anko.indeterminateProgressDialog

/**
 * `items` is passed straight to ArrayAdapter, so removing from it also changes what `getItem` and
 * `getCount` return.
 */
class FavAdapter(context: Context, var items: ArrayList<Book>) :
    ArrayAdapter<Book>(context, 0, items) {

    /**
     * The book is archived in Db first and then dropped from the list. `notifyDataSetChanged`
     * redraws the rows. A position outside `items` throws before Db is touched.
     */
    fun removeAt(position: Int) {
        Db.addBookToArchive(items[position].id)
        items.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * `convertView` is reused when given, so every text, icon, visibility and listener is set
     * again on each bind.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = convertView ?: LayoutInflater.from(parent.context)
            .inflate(R.layout.book_item, parent, false)
        val book = getItem(position)
        // Click listeners use `rowView` to update icons on this row's view after binding.
        val rowView = view

        view.title_tv.text = book!!.title
        view.author_tv.text = book.author
        view.genre_tv.text = book.genre

        view.image_iv.loadUrl(book.poster, context)
        val page: Int = book.page
        // Page 1 is shown as unread. Any other value shows `page` and `book.pages`, so page 3 of
        // 10 prints 3 and 10.
        if (page == 1) {
            view.pages_tv.text = "не прочитана"
        } else {
            view.pages_tv.text = "часть " + page + " из " + book.pages
        }

        // Если включена темная тема
        val darkTheme = context.getSharedPreferences(
            Helper.PREFERENCES_NAME,
            Context.MODE_PRIVATE
        )
        // Reads the "theme_dark" flag from the Helper.PREFERENCES_NAME preferences, defaulting to
        // false.
        if (darkTheme.getBoolean("theme_dark", false)) {
            view.root_view.setBackgroundColor(context.resources.getColor(R.color.colorDarkPrimary))
            view.card_view.setBackgroundColor(context.resources.getColor(R.color.colorDarkSecondary))
            view.main_l.setBackgroundColor(context.resources.getColor(R.color.colorDarkPrimary))
            view.title_tv.setTextColor(context.resources.getColor(R.color.colorDarkText))
            view.author_tv.setTextColor(context.resources.getColor(R.color.colorDarkText))
            view.genre_tv.setTextColor(context.resources.getColor(R.color.colorDarkText))
            view.pages_tv.setTextColor(context.resources.getColor(R.color.colorDarkText))
        }

        // The star reflects the favourite state in Db at bind time.
        if (!Db.isFav(book.id)) {
            view.fav_iv.setImageDrawable(context.getDrawable(R.drawable.ic_fav_empty))
        } else {
            view.fav_iv.setImageDrawable(context.getDrawable(R.drawable.ic_fav_full))
        }

        // Returns the book id under "_id" with result code 1, then finishes. The context must be
        // an Activity or the cast throws.
        view.main_l.setOnClickListener {
            val intent = Intent()
            intent.putExtra("_id", book.id)
            (context as Activity).setResult(1, intent)
            (context as Activity).finish()
        }

        view.fav_iv.setOnClickListener {
            // Db is checked again at click time, so repeated taps keep alternating correctly.
            if (Db.isFav(book.id)) {
                Db.setFav(book.id, false)
                rowView.fav_iv.setImageDrawable(context.getDrawable(R.drawable.ic_fav_empty))
                val mToast =
                    Toast.makeText(
                        context,
                        R.string.text_fav_remove,
                        Toast.LENGTH_LONG
                    )
                mToast.show()
            } else {
                Db.setFav(book.id, true)
                rowView.fav_iv.setImageDrawable(context.getDrawable(R.drawable.ic_fav_full))
                val mToast =
                    Toast.makeText(
                        context,
                        R.string.text_fav_add,
                        Toast.LENGTH_LONG
                    )
                mToast.show()
            }
        }

        view.delete_iv.setOnClickListener {
            // Anko dialog: only the positive button archives; the negative one just closes it.
            context.alert(
                context.getString(R.string.dialog_archive_add)
            ) {
                positiveButton(android.R.string.yes) {
                    it.dismiss()
                    // Uses the position captured when this row was bound.
                    removeAt(position)
                    val mToast =
                        Toast.makeText(
                            context,
                            R.string.text_archive_add,
                            Toast.LENGTH_LONG
                        )
                    mToast.show()
                }
                negativeButton(android.R.string.no) { it.dismiss() }
            }.show()
        }

// Если не загружена – покажем кнопку для загрузки
        view.download_iv.visibility = View.VISIBLE
        // A blank `book_local` means no local copy is recorded, so the download button gets a
        // listener. Otherwise it is hidden.
        if (book.book_local.isBlank()) {
            view.download_iv.setOnClickListener {
                // If ContentLoader already has the book, the button is only hidden and nothing is
                // downloaded.
                if (ContentLoader.bookExists(book.id)) {
                    val mToast = Toast.makeText(
                        context,
                        "Книга загружена, теперь вам не понадобится интернет для её чтения",
                        Toast.LENGTH_LONG
                    )
                    mToast.show()
                    rowView.download_iv.visibility = View.GONE
                } else {
                    // The progress dialog stays open until one of the download callbacks dismisses
                    // it.
                    val dialog = context.indeterminateProgressDialog("Подождите, книга загружается...", "Скачивание")
                    dialog.show()


                    // Both callbacks close the dialog. Only success hides the download button; on
                    // error the button stays so the user can retry.
                    ContentLoader.downloadBook(
                        book = book,
                        onSuccess = {
                                dialog.dismiss();
                            val mToast = Toast.makeText(
                                context,
                                "Книга загружена, теперь вам не понадобится интернет для её чтения",
                                Toast.LENGTH_LONG
                            )
                            mToast.show()
                            rowView.download_iv.visibility = View.GONE
                        },
                        onError = { message: String ->
                            dialog.dismiss();
                            val mToast = Toast.makeText(context, message, Toast.LENGTH_LONG)
                            mToast.show()
                        }
                    )
                }

            }
        } else {
            view.download_iv.visibility = View.GONE
        }
        return view
    }
}
