package com.torbetia.alexandrov.library.api;

import android.os.Handler;
import android.os.Looper;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.api.data.request.LoginApiRequestData;
import com.torbetia.alexandrov.library.api.data.request.RefreshTokenApiRequestData;
import com.torbetia.alexandrov.library.api.data.request.RegisterApiRequestData;
import com.torbetia.alexandrov.library.api.data.responce.LoginApiResponseData;
import com.torbetia.alexandrov.library.api.data.responce.TokenApiResponseData;
import com.torbetia.alexandrov.library.api.data.responce.UserApiResponseData;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * The account API at R.string.api_base_url. Callbacks run on the main looper.
 */
public class ApiServer {

    public interface Api {
        @POST("register")
        Call<UserApiResponseData> register(@Body RegisterApiRequestData data);

        @POST("login")
        Call<LoginApiResponseData> login(@Body LoginApiRequestData data);

        @POST("token/refresh")
        Call<TokenApiResponseData> refreshToken(@Body RefreshTokenApiRequestData data);

        /**
         * The header value comes from getAuthorization on every call.
         */
        @GET("user")
        Call<UserApiResponseData> getUser(@Header("Authorization") String authorization);

        /**
         * The avatar goes as one multipart part, and id fills the path.
         */
        @Multipart
        @POST("user/{id}/avatar")
        Call<UserApiResponseData> updateUser(@Header("Authorization") String authorization,
                                             @Path("id") long id,
                                             @Part MultipartBody.Part avatar);
    }

    private static Api s_api = null;

    /**
     * Built once on first use and shared; synchronized so that two threads never build two
     * instances.
     */
    public static synchronized Api getApi() {
        if (s_api == null) {
            // Callbacks are posted to the main looper, so they may touch views directly.
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(LibraryApplication.getInstance().getString(R.string.api_base_url))
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(command -> new Handler(Looper.getMainLooper()).post(command))
                    .build();
            s_api = retrofit.create(Api.class);
        }
        return s_api;
    }

    /**
     * The Authorization header value for the stored access token.
     */
    public static String getAuthorization() {
        // Reads the access token that LoginApiCall stores under "token".
        String token = LibraryApplication.getInstance().getSettingsManager().get("token");
        return "Bearer " + token;
    }
}
