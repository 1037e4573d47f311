/*
 * Changes the logged-in user's password. The change view calls submit, which checks that the old
 * and new passwords are not blank, that the "userinfo" preferences hold a true login flag and that
 * the repeat matches. It then sends the stored username with both passwords through
 * NetService.updatePassword. Only a reply whose result.success is exactly "true" opens
 * MainActivity on the account tab, and any other value shows a wrong-password toast.
 */
package com.cyrano.webread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.ToastUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改用户密码
 */

public class ResetPasswordActivity extends Activity {

    /**
     * Text views acting as the back and submit buttons, wired in initHandler.
     */
    TextView goback, changePassword;

    private NetService netService;

    private EditText oldpassword_edit, newpassword_edit, repassword_edit;

    SharedPreferences userinfo;

    /**
     * Old, new and repeat passwords captured by submit on each click.
     */
    private String password, newpassword, repassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resetpassword);
        // Loaded before the views are set up so that submit can read the login flag and username
        // written by RegistActivity.
        userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
        initView();
        initHandler();
    }

    private void initView() {
        netService = new NetService(getApplicationContext());
        goback = (TextView) findViewById(R.id.goback);
        changePassword = (TextView) findViewById(R.id.changePassword);
        oldpassword_edit = (EditText) findViewById(R.id.oldpassword_edit);
        newpassword_edit = (EditText) findViewById(R.id.newpassword_edit);
        repassword_edit = (EditText) findViewById(R.id.repassword_edit);
    }

    /**
     * Checks run in order and stop at the first failure. If the login flag is false or missing,
     * the call ends with no request and no toast. The username sent is the stored one, or an empty
     * string if none is stored.
     */
    private void submit() {

        password = oldpassword_edit.getText().toString();
        newpassword = newpassword_edit.getText().toString();
        repassword = repassword_edit.getText().toString();
        // Blank means empty after trimming, but a non-blank password is still sent untrimmed.
        if (password.trim().equals("")) {
            ToastUtil.showMessage(this, "请输入原始密码", Toast.LENGTH_SHORT);
        } else if (newpassword.trim().equals("")) {
            ToastUtil.showMessage(this, "请输入新密码", Toast.LENGTH_SHORT);
        } else if (userinfo.getBoolean("login_flag", false)) {
            //获取重复密码
            if(newpassword_edit.getText().toString().equals(repassword_edit.getText().toString())){
                // 执行修改密码操作
                netService.updatePassword(userinfo.getString("username", ""), password,
                        newpassword, new CallBackInterface() {

                            public void onSuccess(int responseType,
                                                  JSONObject jsonResult, JSONArray jsonArray) {
                                try {
                                    // Unlike registration, only the exact string "true" counts as
                                    // success; "false", "1" or any other value shows the
                                    // wrong-password toast. A missing result or success throws
                                    // JSONException.
                                    if (jsonResult != null && jsonResult.getJSONObject("result")
                                            .getString("success")
                                            .equals("true")) {
                                        Intent intent = new Intent();
                                        intent.putExtra("tab", "account");
                                        intent.setClass(
                                                ResetPasswordActivity.this,
                                                MainActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.in_from_right,
                                                R.anim.out_to_left);
                                    } else if (jsonResult != null) {
                                        ToastUtil.showMessage(
                                                ResetPasswordActivity.this,
                                                "密码错误", Toast.LENGTH_SHORT);
                                        return;
                                    }
                                } catch (JSONException e) {
                                    // A malformed reply is rethrown unchecked instead of showing a
                                    // toast.
                                    throw new RuntimeException(e);
                                }
                            }
                        });
            }else{
                // The new password and its repeat are compared exactly, without trimming.
                ToastUtil.showMessage(this, "重复密码错误", Toast.LENGTH_SHORT);
            }
        }
    }

    private void initHandler() {
        goback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Closes without sending a request; the reverse slide matches onBackPressed.
                finish();
                overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
            }
        });
        changePassword.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause of this screen to the analytics agent, paired with the resume report
        // in onResume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
