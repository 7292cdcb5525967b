/*
 * Reads an image's url and width from JSON once and exposes them read-only.
 */
package pelmero.evrevia.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One picture of a photo or a profile: its url and width.
 */
public class EvreviaImage {

    private String url;
    private int width;

    public EvreviaImage(JSONObject json) throws JSONException {
        // Both keys are required: getString and getInt throw JSONException when one is missing.
        url = json.getString("url");
        width = json.getInt("width");
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }
}
