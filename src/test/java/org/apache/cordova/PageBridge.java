/*
 * Test helper that runs a plugin action with callback id "cb" and returns the first queued reply
 * to the page.
 */
package org.apache.cordova;

/** Calls a plugin the way the page's JavaScript does, and returns what Cordova sends back to the page. */
public final class PageBridge {

    /** The first message sent back, e.g. "S01 cb t": success, no kept callback, status OK, callback "cb", true. */
    public static String exec(CordovaWebView view, String service, String action, String args) {
        NativeToJsMessageQueue queue = view.bridge.getMessageQueue();
        queue.setBridgeMode(0);
        view.pluginManager.exec(service, action, "cb", args);
        String sent = queue.popAndEncode(false);
        // Null when nothing was queued; otherwise everything up to the first space is dropped.
        return sent == null ? null : sent.substring(sent.indexOf(' ') + 1);
    }
}
