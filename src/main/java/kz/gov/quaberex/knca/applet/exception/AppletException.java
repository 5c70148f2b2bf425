package kz.gov.quaberex.knca.applet.exception;

/**
 * An error whose message is an AECodes name.
 */
public class AppletException extends Exception {

    public AppletException(String message) {
        super(message);
    }
}
