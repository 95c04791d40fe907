/* Stand-in for the shrunk androidx content helper: hands permission and colour look-ups on to ContextCompat. */
package androidx.core.b;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class a_2 {

    private a_2() {
    }

    /**
     * Checks whether the given permission is granted.
     *
     * @return PackageManager.PERMISSION_GRANTED or PackageManager.PERMISSION_DENIED
     */
    public static int a(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }

    /**
     * Returns the colour of the given colour resource.
     */
    public static int c(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }
}
