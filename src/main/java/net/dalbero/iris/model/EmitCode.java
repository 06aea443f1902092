/*
 * Filled by Gson from an __emit_code event's content. It has no setters and is handed out as is by
 * IrisApplication.getEmitterCode.
 */
package net.dalbero.iris.model;

/**
 * An IR code to emit: keyValue holds the comma-separated pulse durations
 */
public class EmitCode {

    private String categoryName;

    private String brandName;

    private String keyName;

    private String keyValue;

    public String getCategoryName() {
        return categoryName;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getKeyName() {
        return keyName;
    }

    public String getKeyValue() {
        return keyValue;
    }
}
