package app.share;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.audio.CopyTextHelper;

/**
 * View lookups shared by the conversion fragments.
 */
public class BaseCompassFragment extends Fragment {

    protected View findView(View root, int id) {
        return root.findViewById(id);
    }

    /**
     * Returns the TextView, made to copy its text when tapped.
     */
    protected TextView findTextView(View root, int viewId, int labelResId) {
        return CopyTextHelper.findCopyView(getActivity(), root, viewId, labelResId);
    }
}
