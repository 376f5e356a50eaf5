/*
 * Builds the terminal screen in code: an input bar with send and close buttons above a list backed
 * by a TerminalAdapter. Typed text is written to the device through BluetoothDataHandler. It is
 * echoed as a Send line, or as a Status line when the write fails. Data arriving through
 * onSerialRead becomes a Receive line. Every line takes the next id from one counter.
 */
package cydania.g360.terminal

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cydania.g360.bluetooth.BluetoothDataHandler
import cydania.g360.cydania.ActCydania
import cydania.g360.terminal.adapters.terminal.TerminalAdapter
import cydania.g360.terminal.models.CommandModel

/**
 * Serial terminal of the connected GNSS device: lists what the device sends, newest first, and
 * sends typed commands to it. The close button hands back to ActCydania.
 */
class TerminalFragment : Fragment(), SerialListener {

    private val terminalAdapter = TerminalAdapter()
    /**
     * Incremented for every added line, so ids start at 0 and are unique within this fragment
     * instance.
     */
    private var nextId = 0L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = requireContext()
        val input = EditText(context)
        input.isSingleLine = true
        val send = ImageButton(context)
        send.setImageResource(android.R.drawable.ic_menu_send)
        send.setOnClickListener {
            sendCommand(input.text.toString())
            // The field is cleared even when the write failed; the Status line still shows the
            // text.
            input.text.clear()
        }
        val close = ImageButton(context)
        close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
        // closeTerminal runs only when the host is an ActCydania; otherwise the button does
        // nothing.
        close.setOnClickListener { (activity as? ActCydania)?.closeTerminal() }

        val bar = LinearLayout(context)
        bar.orientation = LinearLayout.HORIZONTAL
        bar.addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bar.addView(send)
        bar.addView(close)

        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = terminalAdapter

        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Height 0 with weight 1 gives the list all the space below the bar.
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        return root
    }

    private fun sendCommand(command: String) {
        // Empty input neither writes anything nor adds a line.
        if (command.isEmpty()) return
        if (BluetoothDataHandler.getInstance().writeBluetooth(command)) {
            addLine(CommandModel.Type.Send, command)
        } else {
            addLine(CommandModel.Type.Status, "Not sent, no device connected: $command")
        }
    }

    private fun addLine(type: CommandModel.Type, text: String) {
        terminalAdapter.addCommand(CommandModel(nextId++, type, text))
    }

    override fun onSerialRead(data: ByteArray) {
        // Bytes are decoded with the platform default charset, which is UTF-8 on Android.
        addLine(CommandModel.Type.Receive, String(data))
    }
}
