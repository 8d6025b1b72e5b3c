// Stand-in for the host CMS's targeting API: only the members the plug-ins call.
package com.talvovia.cms7.targeting.data;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What is known of a visitor, as JSON: its last access time plus any other fields, kept as they
 * came.
 */
public class VisitorData {

    private long lastAccessTime;
    private final Map<String, Object> fields = new LinkedHashMap<>();

    public long getLastAccessTime() {
        return lastAccessTime;
    }

    public void setLastAccessTime(final long lastAccessTime) {
        this.lastAccessTime = lastAccessTime;
    }

    @JsonAnyGetter
    public Map<String, Object> getFields() {
        return fields;
    }

    @JsonAnySetter
    public void setField(final String name, final Object value) {
        fields.put(name, value);
    }
}
