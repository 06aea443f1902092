/*
 * Request body that carries one AliotAccount object, passed in at construction, alongside whatever
 * fields BaseRequest contributes, for saving that account on the server.
 */
package net.dalbero.iris.http.request;

import net.dalbero.iris.http.request.extensible.BaseRequest;
import net.dalbero.iris.model.AliotAccount;

/**
 * Request body of Save aliot account
 */
public class AliotAccountSaveRequest extends BaseRequest {

    private AliotAccount aliotAccount;

    public AliotAccountSaveRequest(AliotAccount aliotAccount) {
        this.aliotAccount = aliotAccount;
    }

    public AliotAccount getAliotAccount() {
        return aliotAccount;
    }

    public void setAliotAccount(AliotAccount aliotAccount) {
        this.aliotAccount = aliotAccount;
    }
}
