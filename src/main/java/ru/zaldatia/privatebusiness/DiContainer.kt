/*
 * A process-wide service registry that maps a class to a single object, reached through a lazily
 * created singleton.
 */
package ru.zaldatia.privatebusiness

class DiContainer private constructor() {
    /**
     * This map is public because public inline functions cannot touch private members.
     */
    val dependencies = mutableMapOf<Class<*>, Any>()

    inline fun <reified T : Any> register(dependency: T) {
        dependencies[T::class.java] = dependency
    }

    inline fun <reified T : Any> resolve(): T {
        // The lookup uses the exact type argument. An object registered as
        // register<OpenAppLinkService>(…) is not found by resolve<IOpenAppLinkService>().
        return (dependencies[T::class.java]
            ?: throw IllegalArgumentException("Dependency not registered: ${T::class.java.simpleName}")) as T
    }

    companion object {
        private var instance: DiContainer? = null

        fun getInstance(): DiContainer =
            instance ?: synchronized(this) {
                instance ?: DiContainer().also { instance = it }
            }
    }
}
