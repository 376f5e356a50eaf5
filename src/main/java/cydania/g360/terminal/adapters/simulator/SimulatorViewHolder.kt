package cydania.g360.terminal.adapters.simulator

import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import cydania.g360.R

/**
 * Holds the one button of an inflated simulator item, looked up by id once when the holder is
 * created.
 */
class SimulatorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    var btnSimulate: Button = itemView.findViewById(R.id.btnSimulate)
}
