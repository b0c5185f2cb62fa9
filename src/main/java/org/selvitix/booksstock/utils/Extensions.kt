/*
 * Lets an ImageView load a URL through Picasso, which fetches it asynchronously.
 */
package org.selvitix.booksstock.utils

import android.content.Context
import android.widget.ImageView
import com.squareup.picasso.Picasso

fun ImageView.loadUrl(url: String, context: Context) = Picasso.with(context).load(url).into(this)
