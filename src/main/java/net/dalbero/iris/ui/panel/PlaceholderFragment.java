package net.dalbero.iris.ui.panel;

import android.support.v4.app.Fragment;

/**
 * Base of the fragments that the tabs show
 */
public class PlaceholderFragment extends Fragment {
}
