/*
 * Groups the listener interfaces through which the web API reports the result of each request. As
 * WebApi uses them, each interface has three outcomes. Success carries the decoded payload.
 * Failure means the server answered with a non-zero status code or an unusable entity. Error means
 * building, sending or parsing the request threw. The callbacks run on the thread that made the
 * call, because the requests are executed synchronously.
 */
package net.dalbero.iris.http;

import java.util.List;

import net.dalbero.iris.model.Admin;
import net.dalbero.iris.model.AliotAccount;
import net.dalbero.iris.model.CollectRemote;
import net.dalbero.iris.model.UserApp;

/**
 * A collection of callbacks interfaces of a http request triggered from user
 */
public abstract class WebAPICallbacks {

    public interface RegisterIrisAppCallback {
        void onCreateIrisAppSuccess(AliotAccount aliotAccount);

        void onCreateIrisAppFailed();

        void onCreateIrisAppError();
    }

    public interface CodeCollectCallback {
        void onCodeCollectSuccess(String logText);

        void onCodeCollectFailed();

        void onCodeCollectError();
    }

    public interface GetCredentialCallback {
        void onGetCredentialSuccess(String credential);

        void onGetCredentialFailed();

        void onGetCredentialError();
    }

    public interface ListCollectRemotesCallback {
        void onListCollectRemotesSuccess(List<CollectRemote> collectRemotes);

        void onListCollectRemotesFailed();

        void onListCollectRemotesError();
    }

    public interface AliotAccountLoadCallback {
        void onAliotAccountLoadSuccess(AliotAccount aliotAccount);

        void onAliotAccountLoadFailed();

        void onAliotAccountLoadError();
    }

    public interface AliotAccountSaveCallback {
        void onAliotAccountSaveSuccess();

        void onAliotAccountSaveFailed();

        void onAliotAccountSaveError();
    }

    public interface AdminSignInCallback {
        void onSignInSuccess(Admin admin);

        void onSignInFailed();

        void onSignInError();
    }

    /**
     * This interface shares the no-argument names onSignInFailed and onSignInError with
     * AdminSignInCallback, so a class implementing both gets one shared method for each and cannot
     * tell admin and app sign-in outcomes apart there.
     */
    public interface AppSignInCallback {
        void onSignInSuccess(UserApp userApp);

        void onSignInFailed();

        void onSignInError();
    }
}
