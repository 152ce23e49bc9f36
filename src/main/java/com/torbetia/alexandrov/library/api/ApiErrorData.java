package com.torbetia.alexandrov.library.api;

/**
 * Error body of the API: {"message": "..."}.
 */
public class ApiErrorData {
    /**
     * The server's error text, as sent.
     */
    public String message;

    public ApiErrorData(String message) {
        this.message = message;
    }
}
