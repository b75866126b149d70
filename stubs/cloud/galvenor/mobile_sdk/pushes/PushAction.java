// Stand-in for the push SDK's PushAction (the push SDK is not served here): one button of a push, as
// Gson reads it from the "buttons" entry.
package cloud.galvenor.mobile_sdk.pushes;

public class PushAction {
    private String uniqueKey;
    private String text;
    private String url;

    public String getUniqueKey() {
        return uniqueKey;
    }

    public String getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }
}
