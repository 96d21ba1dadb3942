package com.zalvitro.androidreader.helpers;

import org.json.JSONObject;

/**
 * One category of the toolbar spinner, read from one object of the page's category list.
 */
public class CategoryItem {
    private final String id;
    private final String title;
    private final boolean selected;
    private final Object value;

    public CategoryItem(JSONObject json) {
        // A missing id or title reads as "", and a missing selected reads as false.
        id = json.optString("id");
        title = json.optString("title");
        selected = json.optBoolean("selected");
        // Handed back to the page as a JS value: text is quoted, and a missing value is JSON null.
        Object given = json.opt("value");
        // Numbers and booleans pass unchanged. Strings come back already quoted, so callers must
        // not quote them again.
        value = given instanceof String ? CategoryEncoder.encode((String) given)
                : given == null ? JSONObject.NULL : given;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public boolean isSelected() {
        return selected;
    }

    public Object getValue() {
        return value;
    }
}
