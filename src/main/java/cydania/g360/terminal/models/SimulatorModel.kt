/*
 * Describes a simulator, with a title and optional description, and the list of modes that can be
 * chosen.
 */
package cydania.g360.terminal.models

data class SimulatorModel(
        val id: Long,
        val title: String,
        val description: String = "",
        val modes: List<Mode>
) {
    /**
     * A selectable mode; `command` holds the text associated with this mode.
     */
    data class Mode(
            val id: Long,
            val title: String,
            val description: String,
            val command: String
    )
}
