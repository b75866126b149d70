// Stand-in for Flutter's BinaryMessenger (the Flutter engine is not served here): routes a method
// call sent on a channel name to the handler set for that name. Calls travel as MethodCall objects,
// not encoded bytes, since no Dart code runs on this side.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Sets (or, with null, removes) the handler of the channel's calls. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Sends a call as the Dart side does; a channel without a handler answers notImplemented. */
    void send(String channel, MethodCall call, MethodChannel.Result result);
}
