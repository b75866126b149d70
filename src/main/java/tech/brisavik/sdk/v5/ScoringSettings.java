/*
 * Parses scoring settings from the gib_sb section of a JSON object into a customer id, a target
 * url, an optional log url, a list of capabilities and a key-value attribute map. Without a gib_sb
 * key, parse returns a settings object with empty collections rather than null. A missing
 * customer_id or target_url, or a value of the wrong JSON type, makes parse log the error and
 * return null.
 */
package tech.brisavik.sdk.v5;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoringSettings implements Serializable {

    private String customerId;
    private String targetUrl;
    private String logUrl;
    private List<String> capabilities;
    private Map<String, String> attributes;
    private String note;

    static ScoringSettings parse(JSONObject json) {
        try {
            ScoringSettings settings = new ScoringSettings();
            settings.note = null;
            settings.capabilities = new ArrayList<>();
            settings.attributes = new HashMap<>();

            if (json.has("gib_sb")) {
                JSONObject gibObj = json.getJSONObject("gib_sb");

                settings.customerId = gibObj.getString("customer_id");
                settings.targetUrl = gibObj.getString("target_url");

                // log_url and the two arrays are optional: if a key is absent or JSON null, its
                // default stays.
                if (gibObj.has("log_url") && !gibObj.isNull("log_url"))
                    settings.logUrl = gibObj.getString("log_url");

                if (gibObj.has("enableCapability") && !gibObj.isNull("enableCapability")) {
                    JSONArray list = gibObj.getJSONArray("enableCapability");
                    for (int i = 0; i < list.length(); ++i)
                        settings.capabilities.add(list.getString(i));
                }

                if (gibObj.has("setAttribute") && !gibObj.isNull("setAttribute")) {
                    JSONArray list = gibObj.getJSONArray("setAttribute");
                    for (int i = 0; i < list.length(); ++i) {
                        JSONObject obj = list.getJSONObject(i);
                        // Each array element must be an object with string key and value entries;
                        // a repeated key keeps the last value, because put replaces the earlier
                        // entry.
                        settings.attributes.put(obj.getString("key"), obj.getString("value"));
                    }
                }
            }

            return settings;
        } catch (JSONException e) {
            PCSDKLogger.errorWithThrowable("ScoringSettings", "Cannot parse scoring settings", e);
            return null;
        }
    }

    public String getNote() {
        return note;
    }
}
