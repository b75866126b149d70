/*
 * Returns the context's noBackupFilesDir, which Android excludes from automatic backup.
 */
package unnamed

import android.content.Context

import java.io.File

internal object NoBackupFiles {
    fun getNoBackupDir(context: Context): File {
        return context.noBackupFilesDir
    }
}
