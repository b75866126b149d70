/*
 * Accepts a close button position only when its margin kind is set and all four margin sides are
 * in the range 0 to 1; a null position or margin fails, and any failure logs a warning with the
 * actual values before returning false.
 */
package unnamed

class CloseButtonValidator {
    fun isValid(position: InAppElement.CloseButton.Position?): Boolean {
        val isValid = position?.margin?.kind != null &&
                position.margin.top.isInRange(0.0, 1.0) &&
                position.margin.left.isInRange(0.0, 1.0) &&
                position.margin.right.isInRange(0.0, 1.0) &&
                position.margin.bottom.isInRange(0.0, 1.0)
        if (!isValid) NativeLogger.w(this, "Close button position margin is not valid. Expected kind != null and top/left/right/bottom in range [0, 1.0]. Actual params : kind =  ${position?.margin?.kind}, top = ${position?.margin?.top}, bottom = ${position?.margin?.bottom}, left = ${position?.margin?.left}, right = ${position?.margin?.right}")
        return isValid
    }
}
