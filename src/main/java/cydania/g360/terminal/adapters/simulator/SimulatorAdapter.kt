/*
 * Shows a two-level list of buttons. It starts with one button per simulated device; tapping a
 * device switches the list to that device's modes, and tapping a mode passes its command string to
 * onClickCommand. A non-empty modeList marks the mode level, and openDevices empties it to return
 * to the devices.
 */
package cydania.g360.terminal.adapters.simulator

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import cydania.g360.R
import cydania.g360.terminal.models.SimulatorModel

class SimulatorAdapter(private val deviceList: List<SimulatorModel>,
                       private val onClickDevice: () -> Unit,
                       private val onClickCommand: (String) -> Unit) : RecyclerView.Adapter<SimulatorViewHolder>(){

    private var modeList: List<SimulatorModel.Mode> = emptyList()

    /**
     * The id comes from whichever list is showing at the moment.
     */
    override fun getItemId(position: Int): Long {
        return if (modeList.isNotEmpty()) modeList[position].id else deviceList[position].id
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimulatorViewHolder {
        val view = LayoutInflater
                .from(parent.context)
                .inflate(R.layout.item_simulate_button, parent, false)
        return SimulatorViewHolder(view)
    }

    override fun onBindViewHolder(holder: SimulatorViewHolder, position: Int) {
        if (modeList.isNotEmpty()) {
            holder.btnSimulate.text = modeList[position].title
            holder.btnSimulate.setOnClickListener {
                // The position is captured at bind time, and notifyDataSetChanged rebinds it
                // whenever the level changes.
                onClickCommand(modeList[position].command)
            }
        }
        else {
            holder.btnSimulate.text = deviceList[position].title
            holder.btnSimulate.setOnClickListener {
                // The list switches before onClickDevice runs; if the device has no modes,
                // modeList stays empty and the devices remain on screen.
                openModes(deviceList[position])
                onClickDevice()
            }
        }
    }

    override fun getItemCount(): Int = if (modeList.isNotEmpty()) modeList.size else deviceList.size

    private fun openModes(simulatorModel: SimulatorModel){
        modeList = simulatorModel.modes
        notifyDataSetChanged()
    }

    fun openDevices(){
        modeList = emptyList()
        notifyDataSetChanged()
    }
}
