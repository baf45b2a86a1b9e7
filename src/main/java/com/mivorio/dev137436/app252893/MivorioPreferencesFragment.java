package com.mivorio.dev137436.app252893;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * The a override is final with an empty body, so subclasses cannot add work there.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void a() {
    }
}
