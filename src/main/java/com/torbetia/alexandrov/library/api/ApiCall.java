/*
 * Base for asynchronous Retrofit requests. A subclass's execute() builds a Call and hands it to
 * call() or callVoid(), whose callbacks record the HTTP status, store the body or an error, and
 * then run end(). Subclasses override end() to act on the outcome through isSuccess, getError and
 * m_response.
 */
package com.torbetia.alexandrov.library.api;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.utils.SingletonGson;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ApiCall<T extends ApiResponseData> {
    /**
     * Stays 0 when the request fails before any response arrives, and isHttpError counts 0 as an
     * error.
     */
    private int m_status = 0;
    private ApiErrorData m_error = null;

    protected T m_response = null;

    public abstract void execute();

    protected void call(Call<T> call) {
        call.enqueue(new Callback<T>() {

            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                m_status = response.code();
                if (!isHttpError()) {
                    processSuccess(response);
                } else {
                    processError(response);
                }
                end();
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // On a transport failure the throwable's message becomes the error text.
                m_error = new ApiErrorData(t.getMessage());
                end();
            }

        });
    }

    /**
     * Records only the status code; it stores no body and no error.
     */
    protected void callVoid(Call<Void> call) {
        call.enqueue(new Callback<Void>() {

            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                m_status = response.code();
                end();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                end();
            }

        });
    }

    protected void processSuccess(Response<T> response) {
        m_response = response.body();
    }

    protected void processError(Response response) {
        String body = null;
        try {
            body = response.errorBody().string();
            // The error body is parsed as JSON into ApiErrorData; text that is not valid JSON
            // becomes the message as is, and a read failure leaves no error set.
            m_error = SingletonGson.getInstance().fromJson(JsonParser.parseString(body), ApiErrorData.class);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JsonParseException ex) {
            ex.printStackTrace();
            m_error = new ApiErrorData(body);
        }
    }

    public boolean isSuccess() {
        // A 2xx response with a null body, such as an empty 204, is not a success.
        return !isHttpError() && m_response != null;
    }

    protected boolean isHttpError() {
        // Integer division keeps the status class: 201 / 100 is 2, 404 / 100 is 4, and 0 / 100 is
        // 0, an error.
        return (m_status / 100) != 2;
    }

    protected String getError() {
        // Message order: the parsed or transport error first, then the HTTP status, then a generic
        // server error.
        if (m_error != null) {
            return m_error.message;
        } else if (isHttpError()) {
            return getContext().getString(R.string.error_http, m_status);
        }
        return getContext().getString(R.string.error_server);
    }

    protected void end() {
        if (isSuccess()) {
            Log.d("ApiCall", "success");
        } else {
            Log.d("ApiCall", "error: " + getError());
        }
    }

    protected Context getContext() {
        return LibraryApplication.getInstance();
    }
}
