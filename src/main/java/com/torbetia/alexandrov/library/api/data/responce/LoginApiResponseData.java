package com.torbetia.alexandrov.library.api.data.responce;

import com.torbetia.alexandrov.library.api.ApiResponseData;

/**
 * Gson reads refreshToken from exactly that key.
 */
public class LoginApiResponseData extends ApiResponseData {
    public String token;
    public String refreshToken;
}
