/* Stand-in for the shrunk androidx activity helper: hands permission requests on to ActivityCompat. */
package androidx.core.app;

import android.app.Activity;

public class a_2 {

    private a_2() {
    }

    /**
     * Asks the user for the given permissions; the answer comes back to the activity's
     * onRequestPermissionsResult with the same request code.
     */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
