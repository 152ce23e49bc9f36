/*
 * Login screen that checks email and password are non-empty, shows the global progress dialog and
 * runs the inherited login chain. The dialog is hidden when login fails, or when the user fetch
 * ends. When the user fetch ends, the screen also returns RESULT_OK and closes, whether or not the
 * fetch succeeded. The register link opens RegisterActivity on top of this screen.
 */
package com.torbetia.alexandrov.library.activities.authorization;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.torbetia.alexandrov.library.LibraryApplication;
import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.dialog.GlobalProgressDialog;
import com.torbetia.alexandrov.library.widget.EditWidget;
import com.torbetia.alexandrov.library.widget.button.ButtonWidget;

public class LoginActivity extends AuthorizationActivity {

    EditWidget wEmail;
    EditWidget wPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This must come before setTitlebarTitle and the view lookups, because the parent creates
        // the title view there.
        setContentView(R.layout.activity_login);

        setTitlebarTitle(R.string.title_login);

        wEmail = findViewById(R.id.w_email);
        wPassword = findViewById(R.id.w_password);

        // The fields are prefilled only in debug builds.
        if (LibraryApplication.isDebug()) {
            wEmail.setValue("user@mail.example");
            wPassword.setValue("PASSWORD");
        }

        ButtonWidget btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login();
            }
        });

        TextView tvRegister = findViewById(R.id.tv_register);
        tvRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(RegisterActivity.getStartIntent(LoginActivity.this));
            }
        });
    }

    private void login() {
        // If a field is empty, validate returns false and the click does nothing, with no message
        // shown.
        if (validate()) {
            GlobalProgressDialog.activate(LoginActivity.this, true);
            login(wEmail.getValue(), wPassword.getValue());
        }
    }

    @Override
    void onLoginEnd(boolean success) {
        super.onLoginEnd(success);
        // On success the dialog stays up while the user fetch runs; onGetUserEnd hides it.
        if(!success) {
            GlobalProgressDialog.activate(LoginActivity.this, false);
        }
    }

    @Override
    void onGetUserEnd(boolean success) {
        super.onGetUserEnd(success);
        // Runs for both fetch outcomes; after a failed fetch the toast has already shown, and the
        // screen still returns RESULT_OK.
        GlobalProgressDialog.activate(LoginActivity.this, false);
        setResult(Activity.RESULT_OK);
        onBackPressed();
    }

    private boolean validate() {
        // TextUtils.isEmpty treats both null and "" as empty.
        if (TextUtils.isEmpty(wEmail.getValue())) {
            return false;
        }
        if (TextUtils.isEmpty(wPassword.getValue())) {
            return false;
        }
        return true;
    }

    /**
     * Builds an explicit intent for this screen, using the caller only as the context.
     */
    public static Intent getStartIntent(Activity activity) {
        return new Intent(activity, LoginActivity.class);
    }
}
