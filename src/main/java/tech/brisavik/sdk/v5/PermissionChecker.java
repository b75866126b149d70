package tech.brisavik.sdk.v5;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

class PermissionChecker {
    private Context context;

    protected PermissionChecker(Context context){
        this.context=context;
    }

    /**
     * Checks if there is permission for the action
     * @param permission - permission name
     * @return - true if there is permission, false if there are no permissions
     */
    protected final synchronized boolean hasPermission(String permission) {
        // Below API 23 permissions are granted at install; checkCallingOrSelfPermission also
        // accepts a permission held by the calling process.
        if (Build.VERSION.SDK_INT < 23)
            return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
