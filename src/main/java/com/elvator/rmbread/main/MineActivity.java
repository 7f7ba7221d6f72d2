/*
 * Account page. Its list content depends on whether a login token is stored: logged out, it offers
 * account and password entry, login, settings and about; logged in, it shows the user, nickname,
 * balance, records, recharge, help pages and logout. Login is two chained requests:
 * loginWithPassword gets the account, then loadAccountBalance fetches the balance with its cloud
 * id and token, stores the User through OcrSettings and runs the caller's callback. The shared
 * DeductApi.deductStarted flag ties recharge to resume: rechargeCoin sets it before leaving,
 * onResume reloads the balance while it is set, and loadAccountBalance clears it. The loginName
 * and password fields are shared by the list rows and the login request.
 */
package com.elvator.rmbread.main;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.PluginChecker;
import com.elvator.common.TouchFormActivity;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.push.DataResponse;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.R;
import com.elvator.rmbread.main.entity.GirdEntity;
import com.elvator.rmbread.main.entity.UserDataResponse;
import com.elvator.rmbread.main.media.DeductApi;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.DMAccount;
import com.elvator.rmbread.ocr.entity.User;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.ocr.posttask.DataResponseIAsyncPostTask;
import com.elvator.rmbread.ocr.posttask.OcrAsyncPostDialog;
import com.elvator.rmbread.ocr.posttask.UserDataResponseIAsyncPostTask;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListFragment;

import util.callback.Action;

import java.util.List;

public class MineActivity extends BaseListActivity<GirdEntity> implements ListHost {
	
	private CommonListFragment listFragment;
	private String loginName = null, password = null;

	/**
	 * Clears deductStarted before posting, so only the first resume after a recharge reloads. On
	 * success it speaks a login or page message chosen by isLogin, then stores the user and calls
	 * back. On failure the callback always runs: codes 50000 or 501 return true, and other
	 * failures fall through to super.onFail.
	 */
	private void loadAccountBalance(Action callback, int cloudId, String cloudToken, boolean isLogin) {
		DeductApi.deductStarted = false;
		OcrAsyncPostDialog dialog = new OcrAsyncPostDialog(this, null, "登录", false);
		dialog.setFormField("cloudId", String.valueOf(cloudId));
		dialog.setFormField("cloudToken", cloudToken);
		dialog.request("https://life.example:8080/live/ocr/getMyBalance.do",
				new DataResponseIAsyncPostTask<User>(this) {
					@SuppressWarnings("unchecked")
					@Override
					public void onJsonParse(String json) {
						this.response = JSON.parseObject(json, new TypeReference<DataResponse<User>>() {});
					}
					
					@Override
					public void onComplete() {
						if (isLogin) {
							Utils.forceSpeak("登录成功", true);
						} else {
							Utils.forceSpeakDefault("我的界面");
						}
						User user = response.getObject();
						// The token sent with the request is attached to the returned user before
						// it is stored; onResume later reads it back through getCloudToken.
						user.setCloudToken(cloudToken);
						OcrSettings.updateUser(user);
						callback.call();
					}
					
					@Override
					public boolean onFail() {
						if (response != null && (response.getCode() == 50000 || response.getCode() == 501)) {
							callback.call();
							return true;
						}
						callback.call();
						return super.onFail();
					}
				});
	}

	/**
	 * md5Password is the hash built at the login row from the password field. If loginName or the
	 * hash is empty, a warning is spoken and the callback never runs. On success, the account's id
	 * and last token go to loadAccountBalance with isLogin true, so the callback runs only after
	 * the balance request ends.
	 */
	private void loginWithPassword(Action callback, String md5Password) {
		if (Fusion.isEmpty(loginName) || Fusion.isEmpty(md5Password)) {
			Utils.forceSpeak("用户名或密码不能为空！", true);
			return;
		}

		OcrAsyncPostDialog dialog = new OcrAsyncPostDialog(this, null, "登录", true);
		dialog.setFormField("loginname", loginName);
		dialog.setFormField("password", md5Password);
		dialog.request("https://cloud.example:8080/cloud/api/auth/login.do", new UserDataResponseIAsyncPostTask<DMAccount>(this) {

			@SuppressWarnings("unchecked")
			@Override
			public void onJsonParse(String json) {
				this.response = JSON.parseObject(json, new TypeReference<UserDataResponse<DMAccount>>() {});
			}

			@Override
			public void onComplete() {
				DMAccount account = response.getUser();
				loadAccountBalance(callback, account.getId(), account.getLastToken(), true);
			}
		});
	}

	/**
	 * Restores a session from the stored account: with a last token it restores loginName and
	 * reloads the balance before showing the page; without one it shows the page directly.
	 */
	private void autoLogin() {
		DMAccount account = OcrSettings.getAccount();
		if (!Fusion.isEmpty(account.getLastToken())) {
			loginName = account.getLoginname();
			loadAccountBalance(() -> showMinePage(), account.getId(), account.getLastToken(), false);
		} else {
			showMinePage();
		}
	}

	/**
	 * The first call creates the fragment and enters it; later calls only refresh it, so the
	 * fragment is entered once per activity instance.
	 */
	private void showMinePage() {
		if (listFragment != null) {
			listFragment.refreshFragment();
		} else {
			enter(listFragment = new CommonListFragment(this) {
				
				// Opens another app's recharge activity by explicit class name and passes the
				// cloud token. The flag is set before startActivity, so it stays set even when the
				// launch throws; only a spoken hint is given in that case.
				private void rechargeCoin() {
					try {
						Intent intent = new Intent();
						intent.putExtra("token", OcrSettings.getCloudToken());
						intent.setClassName("com.elvator.phoneapp", "com.elvator.account.DianBiRechargeActivity");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
						DeductApi.deductStarted = true;
						MineActivity.this.startActivity(intent);
					} catch (Exception e) {
						Fusion.syncTTS("您还没有安装最新版晨星安卓，请到晨星安卓，账号中心，会员中心，个人中心，我的点币中充值");
					}
				}
				
				// Clears both input fields and the stored user, then rebuilds the list.
				private void logout() {
					Utils.forceSpeak("退出登录成功！", true);
					loginName = null;
					password = null;
					OcrSettings.updateUser(null);
					refreshFragment();
				}
				
				@Override
				public void fillListView(List<ListItem> listItems) {
					// 未登录
					if (Fusion.isEmpty(OcrSettings.getLastToken())) {
						listItems.add(new GirdEntity(R.string.login_user_name, getString(R.string.login_user_name), Fusion.isEmpty(loginName) ? "" : loginName) {
							
							@Override
							protected String getSpeakString() {
								return "[n1]" + getString(R.string.login_user_name) + "," + getDescription();
							}
						});
						// Only a placeholder is shown once a password has been entered; the text
						// itself is never shown.
						listItems.add(new GirdEntity(R.string.login_password, getString(R.string.login_password), Fusion.isEmpty(password) ? "" : "已输入"));
						
						GirdEntity loginItem = new GirdEntity(R.string.login, getString(R.string.login), null, 0, true);
						loginItem.setBgColor(R.color.filter_color_blue);
						loginItem.setHasSpace(true);
						listItems.add(loginItem);
						// 其他
						listItems.add(new GirdEntity(R.string.settings, getString(R.string.settings), null, R.drawable.icon_setting));
						listItems.add(new GirdEntity(R.string.about, getString(R.string.about), null, R.drawable.icon_about));

					} else {
						User user = OcrSettings.getUser();
						// An id of -1 matches no case in onCmdItemClicked, so this row is
						// display-only.
						listItems.add(new GirdEntity(-1, getString(R.string.login_user_name), Fusion.isEmpty(loginName) ? "" : loginName) {
							
							@Override
							protected String getSpeakString() {
								return "[n1]" + getString(R.string.login_user_name) + "," + getDescription();
							}
						});
						listItems.add(new GirdEntity(R.string.login_user_loginname, getString(R.string.login_user_loginname), user.getNickname()) {

							@Override
							protected String getSpeakString() {
								return "[n1]" + getString(R.string.login_user_loginname) + "," + user.getNickname();
							}
						});
						listItems.add(new GirdEntity(R.string.surplus_recharge_coin_money, getString(R.string.surplus_recharge_coin_money), String.valueOf(user.getBalance())));
						listItems.add(new GirdEntity(R.string.recognize_deduct_record, getString(R.string.recognize_deduct_record), null));
						GirdEntity rechargeGird = new GirdEntity(R.string.recharge_money, getString(R.string.recharge_money), null);
						rechargeGird.setHasSpace(true);
						listItems.add(rechargeGird);

						listItems.add(new GirdEntity(R.string.settings, getString(R.string.settings), null, R.drawable.icon_setting));
						listItems.add(new GirdEntity(R.string.price_help, getString(R.string.price_help), null, R.drawable.icon_setting));
						listItems.add(new GirdEntity(R.string.help_note, getString(R.string.help_note), null, R.drawable.icon_setting));
						listItems.add(new GirdEntity(R.string.about, getString(R.string.about), null, R.drawable.icon_about));

						GirdEntity logoutGird = new GirdEntity(R.string.logout_account, getString(R.string.logout_account), null, 0, true);
						logoutGird.setBgColor(R.color.filter_color_blue);
						listItems.add(logoutGird);
					}
				} 

				@Override
				public String getPromptText() {
					return "";
				}

				@Override
				public void onCmdItemClicked(CmdItem item) {
					// Rows whose id has no case here do nothing when clicked.
					switch (item.cmdStrId) {
					case R.string.login_user_name:
						// Account input opens on a numeric keyboard, prefilled with loginName.
						// Empty input is refused with a spoken message and leaves both the field
						// and the row unchanged.
						InputDialog.openInput(MineActivity.this, "请输入晨星帐号", null, loginName, InputType.TYPE_CLASS_NUMBER, 
								true, 1, null, new InputDialog.IInputHandler() {

							@Override
							public void onInput(String text) {
								if (Fusion.isEmpty(text)) {
									Utils.forceSpeak("输入内容不能为空！", true);
									return;
								}
								loginName = text;
								// The clicked row's cmdDes is updated together with the field,
								// then refreshModel redraws.
								item.cmdDes = text;
								refreshModel();
							}
						});
						break;

					case R.string.login_password:
						// The password is not prefilled. It is kept as typed and hashed only when
						// login is clicked.
						InputDialog.openInput(MineActivity.this, "请输入密码", null, null, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 
								true, 1, null, new InputDialog.IInputHandler() {

							@Override
							public void onInput(String text) {
								if (Fusion.isEmpty(text)) {
									Utils.forceSpeak("输入内容不能为空！", true);
									return;
								}
								password = text;
								item.cmdDes = "已输入";
								refreshModel();
							}
						});
						break;

					case R.string.login:
						// After a successful login, the refresh rebuilds the list through
						// fillListView, which branches on the stored token.
						loginWithPassword(() -> refreshFragment(), OcrSettings.md5(password));
						break;
						
					case R.string.price_help:
						// Price rules come from the application's cached text; when it is empty, a
						// spoken notice is given instead of opening the viewer.
						if (Fusion.isEmpty(DMRMBApplication.getInstance().getCachedText())) {
							Utils.forceSpeak("暂无价格规则", true);
						} else {
							ContentDetailEditor.open(mActivity, DMRMBApplication.getInstance().getCachedText(), "");
						}
						
						break;

					case R.string.recognize_deduct_record:
						ShellActivity.launch(mActivity, ShellActivity.RECOGNIZE_DEDUCT_RECORD);
						break;

					case R.string.settings:
						ShellActivity.launch(mActivity, ShellActivity.SETTINGS);
						break;

					case R.string.about:
						ShellActivity.launch(mActivity, ShellActivity.ABOUT);
						break;
						
					case R.string.help_note:
						ShellActivity.launch(mActivity, ShellActivity.HELP);
						break;
						
					case R.string.recharge_money:
						// The notice preference defaults to true, so the confirmation appears
						// until the user confirms once. Confirming stores false, so later clicks
						// go straight to rechargeCoin; declining leaves the notice on.
						if (PreferenceManager.getDefaultSharedPreferences(mActivity).getBoolean("recharge_tips", true)) {
							ConfirmDialog.open(mActivity, "点币为晨星应用中的一种流通货币，您可以使用点币来购买晨星应用中的一些服务，如生活伴侣的会员板块、会员服务等，点币可通过充值购买获得，购买比例为 1:100，即1元人民币获得100点币，点币为虚拟币，充值后不支持退回。确定充值吗?", 
									confirmed -> {
							
								if (confirmed) {
									PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean("recharge_tips", false).apply();
									rechargeCoin();
								}
							});
						} else {
							rechargeCoin();
						}
						break;
						
					case R.string.logout_account:
						logout();
						break;
					}
				}
			}) ;
		}
	}
	
	@Override
	public void onItemSelected(int position) {
	}

	@Override
	public String getItemTitle(int index) {
		// Index 4 matches the tab that bindTitleClick selects, and it is the only index that
		// returns a title: the text currently in the top title.
		switch(index) {
		case 4:
			return actionHelper.topTitleText.getText().toString();
		default:
			return "";
		}
	}
	
	@Override
	public LinearLayout[] getTitleViews() {
		return new LinearLayout[] { findViewById(R.id.top_title) };
	}

	@Override
	public void onSwipeRight() {
	}

	@Override
	public TouchFormActivity getActivity() {
		return this;
	}

	@Override
	public void bindTitleClick() {
		// Clicking the top title asks the helper to select tab 4.
		findViewById(R.id.top_title).setOnClickListener((e) ->
			actionHelper.selectTab(4));
	}
	
	@Override
	public int getListMode() {
		return 3;
	}
	
	@Override
	protected String getPageTitle() {
		return "我的";
	}
	
	public int getListLayout() {
		// PluginChecker decides which of two list layouts to use.
		return PluginChecker.isNormalLayout() ? R.layout.activity_main_common_normal_list : R.layout.activity_main_common_list;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is chosen before super.onCreate, so it is in place when the base activity
		// sets itself up.
		setmListLayout(getListLayout());
		super.onCreate(savedInstanceState);
		// The account field starts from the stored user's login name.
		loginName = OcrSettings.getUser().getLoginname();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// While the flag is set and a token exists, the balance is reloaded with the stored user's
		// cloud id and token. Without a token, autoLogin is tried. When the flag is clear, the
		// page is spoken and shown without any request.
		if (DeductApi.deductStarted) {
			if (!Fusion.isEmpty(OcrSettings.getLastToken())) {
				loadAccountBalance(() -> showMinePage(), OcrSettings.getUser().getCloudId(), 
						OcrSettings.getUser().getCloudToken(), false);
			} else {
				autoLogin();
			}
		} else {
			Utils.forceSpeakDefault("我的界面");
			showMinePage();
		}
	}
}
