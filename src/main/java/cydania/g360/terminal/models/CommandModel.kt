/*
 * One terminal line: an id, its direction or status `Type`, and the text.
 */
package cydania.g360.terminal.models

data class CommandModel(val id: Long, val type: Type, val command: String) {
    enum class Type {
        Status,
        Send,
        Receive
    }
}
