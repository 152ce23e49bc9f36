/*
 * Registration screen that requires name, email and password to be filled in; the nick may be
 * empty. It shows the progress dialog and sends a register request. On success the same email and
 * password go through the inherited login chain. On failure the dialog is hidden and the error is
 * toasted. The screen closes with RESULT_OK either when login fails or when the user fetch ends;
 * on login success it waits for onGetUserEnd.
 */
package com.torbetia.alexandrov.library.activities.authorization;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torbetia.alexandrov.library.R;
import com.torbetia.alexandrov.library.api.call.RegisterApiCall;
import com.torbetia.alexandrov.library.dialog.GlobalProgressDialog;
import com.torbetia.alexandrov.library.utils.ToastUtils;
import com.torbetia.alexandrov.library.widget.EditWidget;
import com.torbetia.alexandrov.library.widget.button.ButtonWidget;

public class RegisterActivity extends AuthorizationActivity {

    EditWidget wName;
    EditWidget wNick;
    EditWidget wEmail;
    EditWidget wPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The parent's setContentView also looks up the social buttons, so activity_register must
        // contain them.
        setContentView(R.layout.activity_register);

        setTitlebarTitle(R.string.title_register);

        wName = findViewById(R.id.w_name);
        wNick = findViewById(R.id.w_nick);
        wEmail = findViewById(R.id.w_email);
        wPassword = findViewById(R.id.w_password);

        ButtonWidget btnRegister = findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });

        TextView tvLogin = findViewById(R.id.tv_login);
        tvLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is not finished, so the login screen opens on top of it.
                startActivity(LoginActivity.getStartIntent(RegisterActivity.this));
            }
        });
    }

    private void register() {
        if (validate()) {
            GlobalProgressDialog.activate(this, true);
            // Email and password are captured as finals so the call's end callback can reuse them
            // for login after registration.
            final String email = wEmail.getValue();
            final String password = wPassword.getValue();
            // The nick is sent even when empty, because validate does not check it.
            new RegisterApiCall(email, password, wName.getValue(), wNick.getValue()) {
                @Override
                protected void end() {
                    super.end();
                    if(isSuccess()) {
                        // The progress dialog stays up through login and the user fetch;
                        // onLoginEnd or onGetUserEnd hides it.
                        login(email, password);
                    } else {
                        GlobalProgressDialog.activate(RegisterActivity.this, false);
                        ToastUtils.showToast(RegisterActivity.this, getError(), Toast.LENGTH_LONG);
                    }
                }
            }.execute();
        }
    }

    @Override
    void onLoginEnd(boolean success) {
        super.onLoginEnd(success);
        // Only the failure case closes the screen here; on success the dialog stays up until
        // onGetUserEnd.
        if(!success) {
            GlobalProgressDialog.activate(RegisterActivity.this, false);
            setResult(Activity.RESULT_OK);
            onBackPressed();
        }
    }

    @Override
    void onGetUserEnd(boolean success) {
        super.onGetUserEnd(success);
        GlobalProgressDialog.activate(RegisterActivity.this, false);
        setResult(Activity.RESULT_OK);
        onBackPressed();
    }

    /**
     * Returns false at the first empty field among name, email and password, with no message; the
     * nick is not checked.
     */
    private boolean validate() {
        if (TextUtils.isEmpty(wName.getValue())) {
            return false;
        }
        if (TextUtils.isEmpty(wEmail.getValue())) {
            return false;
        }
        if (TextUtils.isEmpty(wPassword.getValue())) {
            return false;
        }
        return true;
    }

    public static Intent getStartIntent(Activity activity) {
        return new Intent(activity, RegisterActivity.class);
    }

}
