package app.county.data;

/**
 * One county's KML document as text.
 */
public class KmlData {
    private final String text;

    public KmlData(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
