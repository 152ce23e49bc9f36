package com.torbetia.alexandrov.library.api.call;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.api.ApiCall;
import com.torbetia.alexandrov.library.api.ApiServer;
import com.torbetia.alexandrov.library.api.data.request.LoginApiRequestData;
import com.torbetia.alexandrov.library.api.data.responce.LoginApiResponseData;
import com.torbetia.alexandrov.library.content.LibrarySettingsManager;

/**
 * Logs in with email and password and keeps the returned access and refresh tokens in the
 * settings.
 */
public class LoginApiCall extends ApiCall<LoginApiResponseData> {
    private String m_email;
    private String m_password;

    public LoginApiCall(String email, String password) {
        super();

        m_email = email;
        m_password = password;
    }

    @Override
    public void execute() {
        LoginApiRequestData data = new LoginApiRequestData();
        data.email = m_email;
        data.password = m_password;
        call(ApiServer.getApi().login(data));
    }

    @Override
    protected void end() {
        super.end();

        if (isSuccess()) {
            LibrarySettingsManager settingsManager = LibraryApplication.getInstance().getSettingsManager();
            // Both tokens are stored only on success. getAuthorization reads "token" for later
            // calls, and the refresh token waits under "refresh_token".
            settingsManager.set("token", m_response.token);
            settingsManager.set("refresh_token", m_response.refreshToken);
        }
    }

}
