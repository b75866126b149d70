/*
 * Stores the given owner in this View's tag under R.id.report_drawn.
 */
package unnamed

import android.view.View

import ru.zaldatia.privatebusiness.R

internal fun View.setFullyDrawnReporterOwner(fullyDrawnReporterOwner: FullyDrawnReporterOwner){
    setTag(R.id.report_drawn, fullyDrawnReporterOwner)
}
