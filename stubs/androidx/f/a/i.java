/* Stand-in for the shrunk androidx fragment manager: a thin wrapper over a framework FragmentManager. */
package androidx.f.a;

import android.app.Fragment;
import android.app.FragmentManager;

@SuppressWarnings("deprecation")
public class i {

    private final FragmentManager manager;

    public i(FragmentManager manager) {
        this.manager = manager;
    }

    /**
     * Finds the fragment with the given id (as declared in a layout or given when added), or null.
     */
    public Fragment a(int id) {
        return manager.findFragmentById(id);
    }
}
