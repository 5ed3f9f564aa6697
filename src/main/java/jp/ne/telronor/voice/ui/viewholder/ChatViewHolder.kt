/*
 * Gives both chat row holders one shared RecyclerView.ViewHolder supertype without adding members.
 */
package jp.ne.telronor.voice.ui.viewholder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

abstract class ChatViewHolder(view: View) : RecyclerView.ViewHolder(view)
