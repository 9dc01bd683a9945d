/*
 * Fragment base with an empty onActionDone hook that settings handlers call.
 */
package app.screens;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    public void onActionDone() {
    }

}
