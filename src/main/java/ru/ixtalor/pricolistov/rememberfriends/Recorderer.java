/*
 * Registration screen, locked to portrait when R.bool.isPhone is true and to landscape otherwise.
 * Its only button runs onClick, which checks the two fields before building the result intent.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Registration. Two empty fields register without a password; two equal ones register with it,
 * handed back already passed through Crypto.encryptKey. Back gives RESULT_CANCELED.
 */
public class Recorderer extends Activity implements View.OnClickListener {

    EditText etPass;
    EditText etPassAgain;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getResources().getBoolean(R.bool.isPhone)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.register);
        etPass = (EditText) findViewById(R.id.newPass);
        etPassAgain = (EditText) findViewById(R.id.newPassAgain);
        findViewById(R.id.btnRegister).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String password = etPass.getText().toString();
        // The comparison is exact, so a trailing space in one field makes a mismatch; the screen
        // stays open after the toast.
        if (!password.equals(etPassAgain.getText().toString())) {
            Toast.makeText(this, R.string.passwordsNotSame, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        // isPassword is always present, but "password" only when something was typed, so callers
        // check isPassword first.
        intent.putExtra("isPassword", !password.isEmpty());
        if (!password.isEmpty()) {
            intent.putExtra("password", Crypto.encryptKey(password));
        }
        setResult(RESULT_OK, intent);
        finish();
    }
}
