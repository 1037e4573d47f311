/*
 * Registers a new account by checking the form locally and, only when every check passes, sending
 * it through NetService.userRegister. Clicking the register view runs the checks in a fixed order,
 * and the first failure shows one toast and stops: agreement checkbox, empty username, email and
 * password, username pattern, username length from 5 to 20 by validateStrByLength, email pattern,
 * then equality of the two passwords. On a successful reply Gson parses the returned user. Its id,
 * name, email and a login flag are committed to the "userinfo" preferences, and MainActivity is
 * started with its "tab" extra set to "account". Analytics pause and resume calls are paired with
 * the activity lifecycle.
 */
package com.cyrano.webread;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.analytics.MobclickAgent;
import com.cyrano.webread.model.User;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.ToastUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册
 */

public class RegistActivity extends Activity {

    /**
     * Plain text views used as the back and register buttons; initHandler attaches their click
     * listeners after initView has looked them up.
     */
    TextView goback, regist;

    /**
     * Form fields read on each regist call; the repeat field is only compared with the password
     * and is never sent.
     */
    private EditText username_edit, email_edit, password_edit, repassword_edit;
    /**
     * Agreement checkbox; regist refuses to submit while it is unchecked.
     */
    private CheckBox registinfo_check;

    /**
     * Underlined link text that opens the agreement screen RegistTextActivity.
     */
    private TextView redirect_text;
    SharedPreferences userinfo;

    /**
     * Snapshot of the form taken at the start of each regist call and overwritten by the next one;
     * the network callback does not read them.
     */
    String username, password, repassword, email;
    private NetService netService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initView, since every findViewById there depends on it,
        // and initHandler then needs the views that initView found.
        setContentView(R.layout.activity_regist);
        initView();
        initHandler();
    }

    private void initView() {
        // The "userinfo" file is shared with ResetPasswordActivity and SearchFragment, which read
        // the keys written here.
        userinfo = getSharedPreferences("userinfo", MODE_PRIVATE);
        netService = new NetService(getApplicationContext());
        goback = (TextView) findViewById(R.id.goback);
        regist = (TextView) findViewById(R.id.regist);
        username_edit = (EditText) findViewById(R.id.username_edit);
        email_edit = (EditText) findViewById(R.id.email_edit);
        password_edit = (EditText) findViewById(R.id.password_edit);
        repassword_edit = (EditText) findViewById(R.id.repassword_edit);
        redirect_text = (TextView) findViewById(R.id.redirect_text);
        registinfo_check = (CheckBox) findViewById(R.id.registinfo_check);
        // Checked by default, so the agreement check in regist passes unless the user clears it.
        registinfo_check.setChecked(true);
        // Html.fromHtml renders the u tag as underlined text, so the label reads as a link.
        redirect_text.setText(Html.fromHtml("<u>用户注册协议</u>"));
        redirect_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegistActivity.this,
                        RegistTextActivity.class);
                startActivity(intent);
                // The slide-in-from-right pair is used for forward navigation, and the back paths
                // use the reverse pair.
                overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
            }
        });
    }

    /**
     * Checks a weighted length against a limit: type true means at most limitLength, and false
     * means at least limitLength. The string is turned into bytes in the platform default charset.
     * Each non-negative byte counts 1, and each negative byte counts 2 and also skips the byte
     * after it. Example: "abc12" gives five non-negative bytes and length 5, so it passes both
     * regist checks (5 <= 20 and 5 >= 5), while "abcd" gives 4 and fails the minimum.
     */
    public boolean validateStrByLength(String strParameter, int limitLength,
                                       boolean type) {
        int length = 0;
        boolean result = false;
        byte[] bytes = strParameter.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] >= 0) {
                length = length + 1;
            } else {
                length = length + 2;
                // Skips the next byte, so a negative byte and the one after it count 2 together.
                i++;
            }
        }
        if (type) {
            if (length <= limitLength) {
                result = true;
            }
        } else {
            if (length >= limitLength) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Reads the form and runs the checks in order, and nothing is sent until all of them pass. The
     * empty checks trim the input, but the values are sent as typed.
     */
    private void regist() {
        username = username_edit.getText().toString();
        password = password_edit.getText().toString();
        email = email_edit.getText().toString();
        repassword = repassword_edit.getText().toString();
        // Agreement is checked first, so an unchecked box hides every other input error.
        if (!registinfo_check.isChecked()) {
            ToastUtil.showMessage(this, "您没有同意用户注册协议", Toast.LENGTH_SHORT);
        } else if (username.trim().equals("")) {
            ToastUtil.showMessage(this, "请输入用户名", Toast.LENGTH_SHORT);
        } else if (email.trim().equals("")) {
            ToastUtil.showMessage(this, "请输入邮箱", Toast.LENGTH_SHORT);

        } else if (password.trim().equals("")) {
            ToastUtil.showMessage(this, "请输入密码", Toast.LENGTH_SHORT);
        } else {
            boolean isMatched_username;
            // matches() requires the whole name to consist of \w characters, so a name with a
            // space or hyphen fails here.
            String username_check = "^\\w+$";
            Pattern regex_username = Pattern.compile(username_check);
            Matcher matcher_username = regex_username.matcher(username);
            isMatched_username = matcher_username.matches();
            if (!isMatched_username) { // 用户名类型验证
                ToastUtil.showMessage(this, "请输入正确的用户名（汉字、字母、数字）", Toast.LENGTH_SHORT);
            } else {
                // The maximum is checked before the minimum; both use the weighted length from
                // validateStrByLength.
                if (!validateStrByLength(username, 20, true)) {
                    ToastUtil.showMessage(this, "用户名长度不能超过20个字符", Toast.LENGTH_SHORT);
                } else if (!validateStrByLength(username, 5, false)) {
                    ToastUtil.showMessage(this, "用户名长度不能少于5个字符", Toast.LENGTH_SHORT);
                } else {
                    boolean isMatched_email = false;
                    String email_check = "^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
                    Pattern regex_email = Pattern.compile(email_check);
                    Matcher matcher_email = regex_email.matcher(email);
                    isMatched_email = matcher_email.matches();
                    if (!isMatched_email) {
                        ToastUtil.showMessage(this, "请输入正确邮箱地址", Toast.LENGTH_SHORT);
                    } else if (repassword.equals(password)) {
                        // Username, password and email are passed as typed; the repeat field stays
                        // local.
                        netService.userRegister(username, password, email,
                                new CallBackInterface() {

                                    public void onSuccess(int responseType,
                                                          JSONObject jsonResult, JSONArray jsonArray) {
                                        // Any "result.success" other than "false" counts as
                                        // success. A null response does nothing. A response
                                        // without "result", or whose "result" is not an object
                                        // with "success", shows the failure toast.
                                        try {
                                            if (jsonResult != null && jsonResult.has("result") &&!jsonResult.getJSONObject(
                                                    "result").getString("success").equals("false")) {
                                                Gson gson = new GsonBuilder()
                                                        .disableHtmlEscaping().create();
                                                // Gson maps the fields of the result object, read
                                                // back as a string, onto a User whose getters fill
                                                // the preferences below.
                                                User user = gson.fromJson(
                                                        jsonResult.getString("result"),
                                                        User.class);
                                                Intent intent = new Intent();
                                                // commit writes synchronously, so the login flag and
                                                // user fields are stored before MainActivity is
                                                // started.
                                                userinfo.edit()
                                                        .putString("userid",
                                                                user.getUser_id())
                                                        .putString(
                                                                "username",
                                                                user.getUser_name())
                                                        .putString("email",
                                                                user.getEmail())
                                                        .putBoolean(
                                                                "login_flag",
                                                                true)
                                                        .commit();
                                                intent.putExtra("tab",
                                                        "account");
                                                intent.setClass(
                                                        RegistActivity.this,
                                                        MainActivity.class);
                                                startActivity(intent);
                                                overridePendingTransition(R.anim.in_from_right,
                                                        R.anim.out_to_left);
                                            } else if (jsonResult != null) {
                                                ToastUtil.showMessage(
                                                        RegistActivity.this,
                                                        "注册失败",Toast.LENGTH_SHORT);
                                                return;
                                            }
                                        } catch (JSONException e) {
                                            ToastUtil.showMessage(
                                                    RegistActivity.this,
                                                    "注册失败",Toast.LENGTH_SHORT);
                                        }
                                    }
                                });
                    } else {
                        ToastUtil.showMessage(this, "重复密码错误", Toast.LENGTH_SHORT);
                    }
                }
            }
        }
    }

    /**
     * The back view closes the screen with the reverse slide, and the register view runs the whole
     * validation and request flow.
     */
    private void initHandler() {
        goback.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Calling overridePendingTransition right after finish sets the exit animation for
                // this close.
                finish();
                overridePendingTransition(R.anim.in_from_left,
                        R.anim.out_to_right);
            }
        });
        regist.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                regist();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Uses the same reverse animation as the back view, so the system back key and the view
        // close the screen alike.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Reports the pause of this screen to the analytics agent; onResume reports the matching
        // resume.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

}
