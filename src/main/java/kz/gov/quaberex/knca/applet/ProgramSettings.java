package kz.gov.quaberex.knca.applet;

import java.util.ResourceBundle;

/**
 * Program settings: the page's language and the dictionary of the texts shown to people.
 */
public class ProgramSettings {

    private static final ProgramSettings INSTANCE = new ProgramSettings();

    private final ResourceBundle dictionary = ResourceBundle.getBundle("dictionary");
    private String language;

    private ProgramSettings() {
    }

    public static ProgramSettings getInstance() {
        return INSTANCE;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDictionary(String key) {
        return dictionary.getString(key);
    }
}
