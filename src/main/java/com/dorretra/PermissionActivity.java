/*
 * Checks the storage write permission before moving on to StartActivity. On API 23 and later a
 * missing grant triggers a system request, and its answer arrives in onRequestPermissionsResult;
 * on earlier versions, or when the permission is already granted, StartActivity opens at once and
 * this screen finishes.
 */
package com.dorretra;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.dorretra.lib.base.util.Logger;

/**
 * 저장소 권한을 확인하는 액티비티.
 *
 */

@SuppressLint("HandlerLeak")
public class PermissionActivity extends Activity {
    /**
     * Tag passed with the request and matched on the result, so answers to other requests are
     * ignored.
     */
    private final int requestCode = 1;

    private void startNextActivity() {
        Intent intent = new Intent(this, StartActivity.class);
        startActivity(intent);

        finish();   // 현재 액티비티 종료
    }

    /**
     * 외부 메모리 쓰기 권한을 확인하고, 없으면 사용자에게 요청한다.
     */
    private void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                Logger.log("MainTapAct", "동의가 필요합니다.!");

                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } else {
                startNextActivity();
            }
        }
        else{
            startNextActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission);

        checkStoragePermission();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A refusal or an interrupted request closes this screen without starting StartActivity,
        // so the app goes no further.
        if(requestCode == this.requestCode){
            // 요청이 중단되면 결과 배열이 비어 있다
            if(grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED){
                finish();
            } else {
                startNextActivity();
            }
        }
    }
}
