package com.mivorio.dev137436.app252893;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The onCreatePreferences override is final with an empty body, so subclasses cannot add work there.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
