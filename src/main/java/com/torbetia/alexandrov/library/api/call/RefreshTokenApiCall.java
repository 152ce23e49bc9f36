/*
 * Sends the held token to the refresh endpoint. When the call ends, a successful response's token
 * replaces the "token" setting, and any other outcome, a network failure included, resets the user
 * through UserUtils.
 */
package com.torbetia.alexandrov.library.api.call;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.api.ApiCall;
import com.torbetia.alexandrov.library.api.ApiServer;
import com.torbetia.alexandrov.library.api.data.request.RefreshTokenApiRequestData;
import com.torbetia.alexandrov.library.api.data.responce.TokenApiResponseData;
import com.torbetia.alexandrov.library.utils.UserUtils;

public class RefreshTokenApiCall extends ApiCall<TokenApiResponseData> {
    private String m_token;

    public RefreshTokenApiCall(String token) {
        super();

        m_token = token;
    }

    @Override
    public void execute() {
        RefreshTokenApiRequestData data = new RefreshTokenApiRequestData();
        data.token = m_token;
        call(ApiServer.getApi().refreshToken(data));
    }

    @Override
    protected void end() {
        super.end();

        // Success requires a 2xx status and a non-null body, so m_response is safe to read here.
        if (isSuccess()) {
            LibraryApplication.getInstance().getSettingsManager().set("token", m_response.token);
        } else {
            UserUtils.resetUser();
        }
    }

}
