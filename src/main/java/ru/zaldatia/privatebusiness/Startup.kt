/*
 * On start, registers an OpenAppLinkService as the shared DiContainer's IOpenAppLinkService.
 */
package ru.zaldatia.privatebusiness

class Startup {

    fun start() {
        DiContainer.getInstance().register<IOpenAppLinkService>(OpenAppLinkService())
    }
}
