/*
 * Stand-in for the shrunk androidx fragment: a framework android.app.Fragment whose view comes
 * from a(...) and whose context, activity and child fragment manager are read through k(), m()
 * and p().
 */
package androidx.f.a;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressWarnings("deprecation")
public class d extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    /**
     * Creates the fragment's view. The default has no view.
     */
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    /**
     * The context the fragment is attached to, or null when detached.
     */
    public Context k() {
        return getContext();
    }

    /**
     * The activity the fragment is attached to, or null when detached.
     */
    public Activity m() {
        return getActivity();
    }

    /**
     * The manager of the fragments nested in this one (such as those declared in its layout).
     */
    public i p() {
        return new i(getChildFragmentManager());
    }
}
