/*
 * Abstract base activity that adds list item click handling to MivorioActivity, so each concrete
 * subclass must implement onItemClick.
 */
package com.mivorio.dev137436.app252893;

import android.widget.AdapterView;

public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
