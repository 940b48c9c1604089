package com.garronia.manager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garronia.manager.R;
import com.garronia.manager.models.Member;
import com.garronia.manager.my.AbstractActivity;

public class LoginActivity extends AbstractActivity {

    private EditText mTxtEmail;
    private EditText mTxtPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        mTxtEmail = (EditText) findViewById(R.id.txtEmail);
        mTxtPassword = (EditText) findViewById(R.id.txtPassword);

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                login();
            }
        });

        findViewById(R.id.btnForgotPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPassword();
            }
        });
    }

    private void login() {
        String email = mTxtEmail.getText().toString().trim();
        String password = mTxtPassword.getText().toString();

        if (TextUtils.isEmpty(email)) {
            mTxtEmail.setError(getString(R.string.error_required_email));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            mTxtPassword.setError(getString(R.string.error_required_password));
            return;
        }

        Member.login(this, email, password, new Member.OnAuthenResultListener() {
            @Override
            public void result(Member member, Error error) {
                if (error != null) {
                    simpleAlert(error.getMessage());
                    return;
                }

                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                finish();
            }
        });
    }

    private void forgotPassword() {
        String email = mTxtEmail.getText().toString().trim();

        if (TextUtils.isEmpty(email)) {
            mTxtEmail.setError(getString(R.string.error_required_email));
            return;
        }

        Member.forgotPassword(this, email, new Member.OnSimpleResultListener() {
            @Override
            public void result(Error error) {
                simpleAlert(error == null ? getString(R.string.forgot_password_success) : error.getMessage());
            }
        });
    }
}
