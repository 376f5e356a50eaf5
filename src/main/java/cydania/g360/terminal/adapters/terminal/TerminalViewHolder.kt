/*
 * Holds the single `TextView` that `TerminalAdapter` fills with one command's text and colour.
 */
package cydania.g360.terminal.adapters.terminal

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cydania.g360.R

class TerminalViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    var tvCommand: TextView

    init {
        tvCommand = itemView.findViewById(R.id.tvCommand)
    }
}
