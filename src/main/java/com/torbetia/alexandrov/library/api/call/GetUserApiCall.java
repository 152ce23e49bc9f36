package com.torbetia.alexandrov.library.api.call;

import com.torbetia.alexandrov.library.api.ApiCall;
import com.torbetia.alexandrov.library.api.ApiServer;
import com.torbetia.alexandrov.library.api.data.responce.UserApiResponseData;
import com.torbetia.alexandrov.library.utils.UserUtils;

/**
 * Fetches the user of the stored token and stores it.
 */
public class GetUserApiCall extends ApiCall<UserApiResponseData> {

    @Override
    public void execute() {
        call(ApiServer.getApi().getUser(ApiServer.getAuthorization()));
    }

    @Override
    protected void end() {
        // super.end runs first. The user is stored only on success, from the response's user
        // field.
        super.end();

        if (isSuccess()) {
            UserUtils.setUser(m_response.user);
        }
    }

}
