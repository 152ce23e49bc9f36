package com.torbetia.alexandrov.library.api.call;

import com.torbetia.alexandrov.library.api.ApiCall;
import com.torbetia.alexandrov.library.api.ApiServer;
import com.torbetia.alexandrov.library.api.data.request.RegisterApiRequestData;
import com.torbetia.alexandrov.library.api.data.responce.UserApiResponseData;

/**
 * Creates the account only; the caller logs in afterwards.
 */
public class RegisterApiCall extends ApiCall<UserApiResponseData> {
    private String m_email;
    private String m_password;
    private String m_name;
    private String m_nick;

    public RegisterApiCall(String email, String password, String name, String nick) {
        super();

        m_email = email;
        m_password = password;
        m_name = name;
        m_nick = nick;
    }

    @Override
    public void execute() {
        RegisterApiRequestData data = new RegisterApiRequestData();
        data.email = m_email;
        data.password = m_password;
        data.name = m_name;
        data.nick = m_nick;
        // There is no end override, so the returned user is not stored and no token is kept.
        call(ApiServer.getApi().register(data));
    }

}
