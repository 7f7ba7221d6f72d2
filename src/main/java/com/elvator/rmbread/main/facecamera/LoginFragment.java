/*
 * Presents a spoken, list-based login screen with rows for the login name, the password and a
 * login button. The constructor pre-fills the name from the stored user, and when the stored
 * account has a last token it immediately tries a token login that finishes the activity on
 * success. Password login posts the name and the MD5 of the password. On success it chains into
 * token login with the returned account id and token. Token login fetches the user data, saves it
 * with the token through OcrSettings.updateUser and then runs the caller's action. The input
 * dialogs update the fields and row descriptions, then refresh the list.
 */
package com.elvator.rmbread.main.facecamera;

import android.text.InputType;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.push.DataResponse;
import com.elvator.rmbread.R;
import com.elvator.rmbread.main.entity.GirdEntity;
import com.elvator.rmbread.main.entity.UserDataResponse;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.DMAccount;
import com.elvator.rmbread.ocr.entity.User;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.ocr.posttask.DataResponseIAsyncPostTask;
import com.elvator.rmbread.ocr.posttask.OcrAsyncPostDialog;
import com.elvator.rmbread.ocr.posttask.UserDataResponseIAsyncPostTask;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

import rx.functions.Action0;

public class LoginFragment extends CommonListFragment {

    /**
     * Starts as the stored user's login name, is replaced by the account's name when a token
     * exists, and later by dialog input.
     */
    private String loginName;
    /**
     * Holds the password exactly as typed. It is never pre-filled and is hashed only when the
     * login row is clicked.
     */
    private String password;

    public LoginFragment(CommonListActivity parent) {
        super(parent);
        loginName = OcrSettings.getUser().getLoginname();
        DMAccount account = OcrSettings.getAccount();
        // Auto-login path: with a saved token the screen tries to log in at once and closes itself
        // via finish once that succeeds.
        if(!Fusion.isEmpty(account.getLastToken())){
            loginName = account.getLoginname();
            loginWithToken(mActivity::finish,account.getId(),account.getLastToken());
        }
    }

    /**
     * Posts the account id and token to fetch the user. The token is copied into the returned User
     * before saving, so the stored user carries it; the record screen, for example, sends
     * getCloudToken() from OcrSettings.getUser().
     */
    private void loginWithToken(Action0 action, int id, String token){
        OcrAsyncPostDialog dialog = new OcrAsyncPostDialog(mActivity, null, "登录", false);
        dialog.setFormField("cloudId", String.valueOf(id));
        dialog.setFormField("cloudToken", token);
        dialog.request("https://life.service.example:8080/dmlive/ocr/getMyBalance.do", new DataResponseIAsyncPostTask<User>(mActivity) {
            @Override
            public void onJsonParse(String json) {
                // The parsed DataResponse is kept in the task's response field so onComplete can
                // read the User from it.
                response = JSON.parseObject(json, new TypeReference<DataResponse<User>>() {
                });
            }

            @Override
            public void onComplete() {
                // The user is saved before action.call() runs, so the action, for example finish,
                // happens after the settings already hold the new user and token.
                Utils.forceSpeakDefault("登录成功！");
                User user = response.getObject();
                user.setCloudToken(token);
                OcrSettings.updateUser(user);
                action.call();
            }
        });
    }

    /**
     * The password parameter shadows the field; callers pass the already hashed value, so the
     * empty check applies to that hash, not to the typed text.
     */
    private void loginWithPassword(Action0 action, String password) {
        if (Fusion.isEmpty(loginName) || Fusion.isEmpty(password)) {
            Utils.forceSpeakDefault("用户名或密码不能为空！");
            return;
        }
        OcrAsyncPostDialog dialog = new OcrAsyncPostDialog(mActivity, null, "登录", true);
        dialog.setFormField("loginname", loginName);
        dialog.setFormField("password", password);
        dialog.request("https://cloud.service.example:8080/dmcloud/api/auth/login.do", new UserDataResponseIAsyncPostTask<DMAccount>(mActivity) {
            @Override
            public void onJsonParse(String json) {
                Log.d("login", "当前result received");
                response = JSON.parseObject(json, new TypeReference<UserDataResponse<DMAccount>>() {
                });
            }

            @Override
            public void onComplete() {
                // Password login only yields an account id and last token; handing them to
                // loginWithToken completes the flow, and the caller's action is passed along so it
                // runs only after both requests succeed.
                DMAccount userInfo = response.getUser();
                loginWithToken(action,userInfo.getId(), userInfo.getLastToken());
            }
        });
    }

    @Override
    public void fillListView(List<ListItem> itemList) {
        // Each row is keyed by the same string resource id that onCmdItemClicked matches against
        // cmdStrId. This row overrides its spoken text to read the label followed by the current
        // name.
        itemList.add(new GirdEntity(R.string.login_user_name, mActivity.getString(R.string.login_user_name), Fusion.isEmpty(loginName) ? "" : loginName) {
            @Override
            protected String getSpeakString() {
                return "[n1]" + LoginFragment.this.mActivity.getString(R.string.login_user_name) + "," + getDescription();
            }
        });
        // The password row never shows the password, only a fixed "entered" marker once one has
        // been typed.
        itemList.add(new GirdEntity(R.string.login_password, mActivity.getString(R.string.login_password), (Fusion.isEmpty(password) ? "" : "已输入")));
        // Login button row, drawn with a blue background and extra spacing.
        GirdEntity entity = new GirdEntity(R.string.login, mActivity.getString(R.string.login), null, 0, true);
        entity.setBgColor(R.color.filter_color_blue);
        entity.setHasSpace(true);
        itemList.add(entity);
    }

    @Override
    public String getPromptText() {
        return "登录界面";
    }

    @Override
    public void onCmdItemClicked(CmdItem item) {
        switch (item.cmdStrId) {
            case R.string.login_user_name: {
                // Opens a phone-number keyboard pre-filled with the current name. Empty input is
                // rejected with a spoken message and changes nothing. Otherwise both the field and
                // the row's cmdDes are updated, so the refreshed list shows the new name.
                InputDialog.openInput(mActivity, "请输入云帆帐号", null, loginName, InputType.TYPE_CLASS_PHONE, true, 1, null, new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String input) {
                        if (Fusion.isEmpty(input)) {
                            Utils.forceSpeakDefault("输入内容不能为空！");
                            return;
                        }
                        loginName = input;
                        item.cmdDes = input;
                        refreshModel();
                    }
                });
                break;
            }
            case R.string.login_password:
                // The password dialog uses a masked text input and is never pre-filled, so
                // re-entering replaces the whole password.
                InputDialog.openInput(mActivity, "请输入密码", null, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, true, 1, null, new InputDialog.IInputHandler() {
                    @Override
                    public void onInput(String input) {
                        if (Fusion.isEmpty(input)) {
                            Utils.forceSpeakDefault("输入内容不能为空！");
                            return;
                        }
                        password = input;
                        item.cmdDes = "已输入";
                        refreshModel();
                    }
                });
                break;
            case R.string.login: {
                // The typed password is hashed with OcrSettings.md5 here. The screen finishes only
                // after the chained token login completes.
                loginWithPassword(mActivity::finish, OcrSettings.md5(password));
                break;
            }
        }
    }

}
