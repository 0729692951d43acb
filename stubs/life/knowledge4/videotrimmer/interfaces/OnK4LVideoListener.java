/*
 * Stand-in for the K4LVideoTrimmer library, which Maven Central does not serve: hears that the
 * video is ready.
 */
package life.knowledge4.videotrimmer.interfaces;

public interface OnK4LVideoListener {

    void onVideoPrepared();
}
