package kz.gov.quaberex.knca.applet;

/**
 * The server's first service.
 */
public class MainApplet {

    public MainApplet() {
    }
}
