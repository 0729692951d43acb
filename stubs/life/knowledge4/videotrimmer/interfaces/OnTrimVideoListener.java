/*
 * Stand-in for the K4LVideoTrimmer library, which Maven Central does not serve: hears the chosen
 * action, the start of the cut, its result or its failure.
 */
package life.knowledge4.videotrimmer.interfaces;

import android.net.Uri;

public interface OnTrimVideoListener {

    void onTrimStarted();

    void getResult(Uri uri);

    void cancelAction();

    void onError(String message);

    void onShare();

    void onDeleteFile();

    void onSaveToGallery();
}
