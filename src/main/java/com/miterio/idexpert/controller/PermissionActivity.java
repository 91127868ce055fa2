/*
 * Shows the personal-data consent screen, which has to be answered with one of its two buttons
 * because back is ignored. Agreeing stores READ_DONE_PERMISSION and returns
 * RESULIT_CHECKED_ACTIVITY only when it was not stored before; otherwise the activity finishes
 * without setting a result. Disagreeing opens the home screen and leaves this activity in place.
 */
package com.miterio.idexpert.controller;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.miterio.idexpert.R;
import com.miterio.idexpert.model.data.Constants;

/**
 * 個資同意的說明
 */
public class PermissionActivity extends AppCompatActivity implements View.OnClickListener {

    private SharedPreferences preferences;
    private Button readDoneButton;
    private Button disagreeButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses MainActivity's screenshot setting so this screen is protected the same way.
        if(!MainActivity.isScreenshotAllowed(this))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_permission);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        readDoneButton = findViewById(R.id.btn_read_done);
        disagreeButton = findViewById(R.id.btn_disagree);
        readDoneButton.setOnClickListener(this);
        disagreeButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        // 停用返回鍵
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_read_done){
            // insert into sharedpref
            boolean isReadDone = preferences.getBoolean("READ_DONE_PERMISSION", false);
            // The result code is set only on first agreement; a later visit finishes with the
            // activity's default result.
            if(!isReadDone){
                preferences.edit().putBoolean("READ_DONE_PERMISSION", true).apply();
                setResult(Constants.RESULIT_CHECKED_ACTIVITY); // 回傳狀態，表示已同意
                finish();
            }else{
                finish();
            }
        }else if(v.getId() == R.id.btn_disagree){
            // Go to home page
            Intent startMain = new Intent(Intent.ACTION_MAIN);
            startMain.addCategory(Intent.CATEGORY_HOME);
            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startMain);
        }
    }
}
