package net.dalbero.iris.http.request;

import net.dalbero.iris.http.request.extensible.BaseRequest;

/**
 * Request body of validating a sign in with id and token
 */
public class ValidateSignInRequest extends BaseRequest {

}
