package unnamed

interface InAppElement {
    class CloseButton : InAppElement {
        /** Margins are fractions (0..1) of the in-app's size. */
        data class Position(val margin: Margin?) {
            data class Margin(
                val kind: Kind?,
                val top: Double,
                val left: Double,
                val right: Double,
                val bottom: Double,
            ) {
                enum class Kind { PROPORTION }
            }
        }
    }
}
