/*
 * Shows a scrolling log of terminal lines, with the newest line at the top. Callers add, replace,
 * clear or export `CommandModel` entries through the public methods, and each change notifies the
 * `RecyclerView` so it redraws only the affected rows. Binding colours each row by its `Type`,
 * using the `Context` captured when the row's view is created.
 */
package cydania.g360.terminal.adapters.terminal

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cydania.g360.R
import cydania.g360.terminal.models.CommandModel

class TerminalAdapter : RecyclerView.Adapter<TerminalViewHolder>() {

    /**
     * Kept newest-first: index 0 is the most recently added command, and adapter positions index
     * straight into this list.
     */
    private val commands = ArrayList<CommandModel>()

    /**
     * Set in `onCreateViewHolder`, which `RecyclerView` always calls before any
     * `onBindViewHolder`, so binding never reads it uninitialised.
     */
    private lateinit var context: Context

    /**
     * Returns the model's own id instead of the position, so an item keeps its id when newer lines
     * push it down.
     */
    override fun getItemId(position: Int): Long = commands[position].id

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TerminalViewHolder {
        context = parent.context
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_terminal_text, parent, false)
        return TerminalViewHolder(view)
    }

    override fun onBindViewHolder(holder: TerminalViewHolder, position: Int) {
        holder.tvCommand.text = commands[position].command
        // Each of the three `Type` values maps to its own colour resource, so every row gets one
        // of exactly three text colours.
        when (commands[position].type) {
            CommandModel.Type.Status -> {
                holder.tvCommand.setTextColor(context.resources.getColor(R.color.colorStatusText))
            }
            CommandModel.Type.Send -> {
                holder.tvCommand.setTextColor(context.resources.getColor(R.color.colorSendText))
            }
            CommandModel.Type.Receive -> {
                holder.tvCommand.setTextColor(context.resources.getColor(R.color.colorReceivedText))
            }
        }
        // Selectability is switched off, the view is measured, and then selectability is switched
        // back on, all before the row is displayed.
        holder.tvCommand.setTextIsSelectable(false)
        holder.tvCommand.measure(-1, -1)
        holder.tvCommand.setTextIsSelectable(true)
    }

    override fun getItemCount() = commands.size

    fun addCommand(command: CommandModel) {
        // Inserting at 0 shifts every existing row down by one, so positions held by callers for
        // `updateCommand` or `getCommand` go stale after each add.
        commands.add(0, command)
        notifyItemInserted(0)
    }

    fun updateCommand(position: Int, command: String) {
        // Replaces the entry with a copy that keeps its id and type, so only the text changes and
        // the row's identity stays stable.
        commands[position] = commands[position].copy(command = command)
        notifyItemChanged(position)
    }

    fun clearTerminal() {
        commands.clear()
        notifyDataSetChanged()
    }

    fun getCommand(position: Int): String {
        return commands[position].command
    }

    fun exportTerminal(): String {
        // Iterates over a snapshot copy. Output is newest-first with one line per command, each
        // ending in `"\n"`, and an empty log gives an empty string.
        val localCommands = ArrayList(commands)
        val stringBuilder = StringBuilder()
        localCommands.forEach {
            stringBuilder.append(it.command).append("\n")
        }
        return stringBuilder.toString()
    }
}
