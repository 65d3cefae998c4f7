/*
 * Maps each named text color to a CSS rgb() string, with UNDEFINED holding a placeholder.
 */
package de.braretix.wikiservice.prosemirror.model.marks

enum class TextColors(val rgb: String) {
    ORANGE("rgb(223, 142, 29)"),
    RED("rgb(210, 15, 57)"),
    PURPLE("rgb(136, 57, 239)"),
    BLUE("rgb(30, 102, 245)"),
    GREEN("rgb(64, 160, 43)"),
    UNDEFINED("undefined"),
}
