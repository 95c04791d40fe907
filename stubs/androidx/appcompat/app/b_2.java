/* Stand-in for the shrunk androidx alert dialog: a plain framework AlertDialog. */
package androidx.appcompat.app;

import android.app.AlertDialog;
import android.content.Context;

public class b_2 extends AlertDialog {

    public b_2(Context context) {
        super(context);
    }
}
