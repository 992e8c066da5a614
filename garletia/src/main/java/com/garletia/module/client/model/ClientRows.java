/*
 * Immutable holder for a row count that Jackson builds through the annotated constructor from a
 * JSON "count" field.
 */
package com.garletia.module.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

public class ClientRows {

    private int count;

    @JsonCreator
    public ClientRows(@JsonProperty(value = "count") int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

}
