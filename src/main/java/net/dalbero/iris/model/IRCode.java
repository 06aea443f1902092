/*
 * A mutable holder with the same text, key, code and adminId fields as CodeCollectRequest, so it
 * maps onto that request field for field. adminId is boxed and may be null.
 */
package net.dalbero.iris.model;

/**
 * An IR code collected from another app
 */
public class IRCode {

    private String text;

    private String key;

    private String code;

    private Integer adminId;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Integer getAdminId() {
        return adminId;
    }

    public void setAdminId(Integer adminId) {
        this.adminId = adminId;
    }
}
