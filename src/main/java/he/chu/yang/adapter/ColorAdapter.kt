package he.chu.yang.adapter

import android.graphics.Color

/** The text colours, a row of the 8-column grid. */
class ColorAdapter : GraffitiColorAdapter(
    listOf(Color.RED, Color.WHITE, Color.BLACK, 0xFFFF9800.toInt(), Color.YELLOW, Color.GREEN, 0xFF6330EA.toInt(), Color.BLUE)
)
