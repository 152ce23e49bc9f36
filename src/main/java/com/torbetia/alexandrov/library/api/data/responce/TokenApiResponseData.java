package com.torbetia.alexandrov.library.api.data.responce;

import com.torbetia.alexandrov.library.api.ApiResponseData;

/**
 * The new access token from token/refresh.
 */
public class TokenApiResponseData extends ApiResponseData {
    public String token;
}
