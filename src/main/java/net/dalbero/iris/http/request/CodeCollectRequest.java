/*
 * Sends one collected IR code, as its text, key and code strings, together with the collecting
 * admin's id. The boxed Integer fields are omitted from the JSON while they are null.
 */
package net.dalbero.iris.http.request;

import net.dalbero.iris.http.request.extensible.BaseRequest;

/**
 * Request body of collecting an IR code
 */
public class CodeCollectRequest extends BaseRequest {

    private String text;

    private String key;

    private String code;

    private Integer adminId;

    /**
     * This flag is an Integer rather than a boolean, so when left null it is not sent at all.
     */
    private Integer collectFromAliotAccount;

    public void setText(String text) {
        this.text = text;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setAdminId(Integer adminId) {
        this.adminId = adminId;
    }

    public void setCollectFromAliotAccount(Integer collectFromAliotAccount) {
        this.collectFromAliotAccount = collectFromAliotAccount;
    }
}
