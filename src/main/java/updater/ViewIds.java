/*
 * Re-exports the generated view ids of the update layout as constants: the idle and progress
 * containers, whose visibility the tests swap between prompt and download, plus its text views,
 * its progress bar and its three buttons.
 */
package updater;

import com.acer.belnenex.R;

public final class ViewIds {

    public static final int IDLE_CONTAINER = R.id.update_idle_container;
    public static final int PROGRESS_CONTAINER = R.id.update_progress_container;
    public static final int TITLE_TEXT = R.id.update_title_text;
    public static final int DESCRIPTION_TEXT = R.id.update_description_text;
    public static final int PROGRESS_TEXT = R.id.update_progress_text;
    public static final int PROGRESS_BAR = R.id.update_progress_bar;
    public static final int UPDATE_BUTTON = R.id.update_update_button;
    public static final int CANCEL_BUTTON = R.id.update_cancel_button;
    public static final int BACK_BUTTON = R.id.update_back_button;

}
