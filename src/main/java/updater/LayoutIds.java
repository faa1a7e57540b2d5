/*
 * Re-exports the generated update_activity layout id as a constant for the updater.
 */
package updater;

import com.acer.belnenex.R;

public final class LayoutIds {

    public static final int UPDATE_ACTIVITY = R.layout.update_activity;

}
