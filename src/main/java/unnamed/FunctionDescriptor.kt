/*
 * Adds external, infix, inline, operator and suspend flags to CallableDescriptor and Kotlin's
 * FunctionBase.
 */
package unnamed

import kotlin.jvm.internal.FunctionBase

public interface FunctionDescriptor<out R : Any?> : CallableDescriptor<R>, FunctionBase<R> {

    public val isExternal: Boolean

    public val isInfix: Boolean

    public val isInline: Boolean

    public val isOperator: Boolean

    override val isSuspend: Boolean
}
