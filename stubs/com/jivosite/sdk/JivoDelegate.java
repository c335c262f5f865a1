// Stand-in for the Jivo chat SDK's JivoDelegate: receives the chat widget's events.
package com.jivosite.sdk;

public interface JivoDelegate {
    void onEvent(String name, String data);
}
