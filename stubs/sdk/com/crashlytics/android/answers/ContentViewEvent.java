// Stand-in for Crashlytics Answers' ContentViewEvent: the attributes of a content view, set in a chain.
package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

public class ContentViewEvent {

    private final Map<String, String> attributes = new LinkedHashMap<>();

    public ContentViewEvent putContentName(String name) {
        return putCustomAttribute("contentName", name);
    }

    public ContentViewEvent putContentType(String type) {
        return putCustomAttribute("contentType", type);
    }

    public ContentViewEvent putContentId(String id) {
        return putCustomAttribute("contentId", id);
    }

    /**
     * Any key and value are stored as given, with no length or count check, unlike Answers, which
     * validates attributes.
     */
    public ContentViewEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return "contentView " + attributes;
    }
}
