package com.torbetia.alexandrov.library.api.data.request;

/**
 * Carries the refresh token; the answer is a new access token.
 */
public class RefreshTokenApiRequestData {
    /**
     * The refresh token, sent under the key "token".
     */
    public String token;
}
