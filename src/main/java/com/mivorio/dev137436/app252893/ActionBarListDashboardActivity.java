/*
 * Abstract dashboard activity that adds list item click handling, so concrete subclasses must
 * implement onItemClick.
 */
package com.mivorio.dev137436.app252893;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
