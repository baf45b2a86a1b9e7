// Stand-in for the support library's PreferenceFragmentCompat: the framework's PreferenceFragment.
package android.support.v7.preference;

import android.os.Bundle;
import android.preference.PreferenceFragment;

public abstract class PreferenceFragmentCompat extends PreferenceFragment {
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootKey is always null here and is not read from the arguments.
        onCreatePreferences(savedInstanceState, null);
    }
}
