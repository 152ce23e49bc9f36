package com.torbetia.alexandrov.library.api.call;

import com.torbetia.alexandrov.library.api.ApiCall;
import com.torbetia.alexandrov.library.api.ApiServer;
import com.torbetia.alexandrov.library.api.data.responce.UserApiResponseData;
import com.torbetia.alexandrov.library.api.model.User;
import com.torbetia.alexandrov.library.utils.UserUtils;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Uploads the image file as the user's avatar.
 */
public class UpdateUserApiCall extends ApiCall<UserApiResponseData> {
    private long m_id;
    private String m_photoPath;

    public UpdateUserApiCall(long id, String photoPath) {
        super();

        m_id = id;
        m_photoPath = photoPath;
    }

    @Override
    public void execute() {
        File file = new File(m_photoPath);
        // The file is read when the request is sent, not here. The server sees the part as
        // "avatar" with the file's own name.
        RequestBody body = RequestBody.create(MediaType.parse("image/*"), file);
        MultipartBody.Part avatar = MultipartBody.Part.createFormData("avatar", file.getName(), body);
        call(ApiServer.getApi().updateUser(ApiServer.getAuthorization(), m_id, avatar));
    }

    @Override
    protected void end() {
        super.end();

        if (isSuccess()) {
            User user = UserUtils.getUser();
            // Only the avatar URL is taken from the response; the other fields of the stored user
            // stay as they were.
            user.avatarUrl = m_response.user.avatarUrl;
            UserUtils.setUser(user);
        }
    }

}
