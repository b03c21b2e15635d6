// Stand-in for the APICloud engine's call context: the JSON arguments of one JS call, and the
// JS callback, which here is whoever made the call.
package com.uzmap.pkg.uzcore.uzmodule;

import java.util.function.BiConsumer;

import org.json.JSONObject;

public class UZModuleContext {

    private final JSONObject args;
    private final BiConsumer<JSONObject, Boolean> callback;

    /** callback gets each result with its deleteCallback flag. */
    public UZModuleContext(JSONObject args, BiConsumer<JSONObject, Boolean> callback) {
        this.args = args;
        this.callback = callback;
    }

    public boolean empty() {
        return args.length() == 0;
    }

    public boolean isNull(String key) {
        return args.isNull(key);
    }

    public String optString(String key) {
        return args.optString(key);
    }

    public void success(JSONObject ret, boolean deleteCallback) {
        callback.accept(ret, deleteCallback);
    }
}
