package cn.m4399.ad.support.videoplay;

/**
 * A video source that the player cannot take.
 */
public class MPlayerException extends Exception {
    /**
     * The cause keeps MediaPlayer's own exception.
     */
    public MPlayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
