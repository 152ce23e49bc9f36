/*
 * Shared base for the login and registration screens. login clears the avatar cache and sends the
 * credentials; on success it chains a user fetch. On failure at either stage the server error is
 * shown as a long toast. Each stage then reports through onLoginEnd or onGetUserEnd, which
 * subclasses override. On login success fetchUser is called before onLoginEnd(true), and
 * onGetUserEnd follows when the user call ends.
 */
package com.torbetia.alexandrov.library.activities.authorization;

import android.view.View;
import android.widget.Toast;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.activities.TitlebarWallpaperActivity;
import com.torbetia.alexandrov.library.api.call.GetUserApiCall;
import com.torbetia.alexandrov.library.api.call.LoginApiCall;
import com.torbetia.alexandrov.library.manager.AvatarManager;
import com.torbetia.alexandrov.library.utils.ToastUtils;
import com.torbetia.alexandrov.library.widget.button.ButtonWidget;

class AuthorizationActivity extends TitlebarWallpaperActivity {

    @Override
    public void setContentView(int layoutResID) {
        // Every layout passed here must contain btn_vk, btn_facebook and btn_google, because each
        // is used without a null check.
        super.setContentView(layoutResID);

        ButtonWidget btnVk = findViewById(R.id.btn_vk);
        btnVk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ButtonWidget btnFacebook = findViewById(R.id.btn_facebook);
        btnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ButtonWidget btnGoogle = findViewById(R.id.btn_google);
        btnGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    void login(String email, String password) {
        AvatarManager.getInstance().cleanCache();
        new LoginApiCall(email, password) {
            @Override
            protected void end() {
                // The parent's end runs first, and only then are isSuccess and getError read.
                super.end();
                if (isSuccess()) {
                    fetchUser();
                } else {
                    ToastUtils.showToast(AuthorizationActivity.this, getError(), Toast.LENGTH_LONG);
                }
                // Called for both outcomes, after the toast has been shown or the user fetch has
                // been started.
                onLoginEnd(isSuccess());
            }
        }.execute();
    }

    void fetchUser() {
        new GetUserApiCall() {
            @Override
            protected void end() {
                super.end();

                if (!isSuccess()) {
                    ToastUtils.showToast(AuthorizationActivity.this, getError(), Toast.LENGTH_LONG);
                }
                // Reports both outcomes; the toast is shown only on failure.
                onGetUserEnd(isSuccess());
            }
        }.execute();
    }

    void onLoginEnd(boolean success) {}
    void onGetUserEnd(boolean success) {}


}
