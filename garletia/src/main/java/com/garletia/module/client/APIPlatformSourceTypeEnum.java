/*
 * Fixed set of source kinds, each carrying a string name.
 */
package com.garletia.module.client;

public enum APIPlatformSourceTypeEnum {
    HTTP("http"), NONHTTP("nonHttp"), RAML("raml"), WSDL("wsdl");

    private final String name;

    public String getName() {
        return name;
    }

    APIPlatformSourceTypeEnum(String name) {
        this.name = name;
    }

    /**
     * Overloads rather than overrides Object.equals and compares names; a null candidate throws
     * NullPointerException.
     */
    public boolean equals(APIPlatformSourceTypeEnum candidate) {
        return candidate.getName().equals(getName());
    }
}
