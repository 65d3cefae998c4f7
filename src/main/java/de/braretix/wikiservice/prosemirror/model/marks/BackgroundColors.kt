package de.braretix.wikiservice.prosemirror.model.marks

/**
 * The rgba strings are CSS color values (the text colors at 30 % opacity); UNDEFINED holds no color.
 */
enum class BackgroundColors(val rgba: String) {
    GRAY("rgba(128, 128, 128, 0.3)"),
    ORANGE("rgba(223, 142, 29, 0.3)"),
    RED("rgba(210, 15, 57, 0.3)"),
    BLUE("rgba(30, 102, 245, 0.3)"),
    GREEN("rgba(64, 160, 43, 0.3)"),
    /**
     * Its value is the literal text "undefined", not a CSS color.
     */
    UNDEFINED("undefined"),
}
