/*
 * Loads the checkroot native library at class initialization and declares its root checks;
 * libraryLoaded stays false when loading failed.
 */
package tech.brisavik.sdk.v5;

class RootBeerNative {

    static boolean libraryLoaded;

    static {
        try {
            System.loadLibrary("checkroot");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    public native int checkForRoot(Object[] pingTargets);

    public native int setLogDebugMessages(boolean logDebugMessages);
}
