package com.torbetia.alexandrov.library.api.data.responce;

import com.torbetia.alexandrov.library.api.ApiResponseData;
import com.torbetia.alexandrov.library.api.model.User;

/**
 * The user arrives wrapped as {"user": {...}}.
 */
public class UserApiResponseData extends ApiResponseData {
    public User user;
}
