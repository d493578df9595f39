/*
 * Turns a Snapshot into a JSONObject; each implementation decides how the extended flag shapes its
 * output.
 */
package app.report;

import app.data.Snapshot;

import org.json.JSONObject;

public interface JsonSource {
    JSONObject toJson(Snapshot data, boolean extended);
}
