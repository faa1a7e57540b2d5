/*
 * Gathers the generated string ids the update screen uses for its install and download failure
 * messages and for its version and description lines.
 */
package updater;

import com.acer.belnenex.R;

public final class StringIds {

    public static final int INSTALL_FAILED = R.string.update_install_failed;
    public static final int DOWNLOAD_FAILED = R.string.update_download_failed;
    public static final int VERSION_FORMAT = R.string.update_version_format;
    public static final int DESCRIPTION_FORMAT = R.string.update_description_format;

}
