/*
 * Receives one download's outcome: the finished file, byte progress, or the failure.
 */
package updater;

import com.belnenex.update.UpdateException;

import java.io.File;

public interface DownloadCallback {

    void onSuccess(File apkFile);

    void onProgress(int size, int total);

    void onFailure(UpdateException e);

}
