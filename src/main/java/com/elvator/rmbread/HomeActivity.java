/*
 * Hosts the home screen: it shows the face-camera fragment and routes gestures, list selections,
 * hardware keys and bus events to that fragment or to the helper that owns the tabs and title. The
 * current main mode (0 describe, 1 scene Q&A, 2 text recognition) is read from and saved to
 * OcrSettings, and it picks the labels the screen announces. Most camera actions first pass
 * through ensurePermissions, which chains the disclaimer dialog, a runtime permission request and
 * the all-files storage check before running the action. Event-bus subscriptions are built in
 * onCreate, rebuilt in onNewIntent and removed in onDestroy.
 */
package com.elvator.rmbread;

import android.Manifest;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.permission.request.DeniedPermissions;
import lib.permission.request.PermissionCallback;
import lib.permission.request.PermissionRequest;
import lib.permission.request.Permissions;

import util.callback.Action;
import util.callback.Callback;

import com.elvator.common.CmdItem;
import com.elvator.common.PluginChecker;
import com.elvator.common.TouchFormActivity;
import com.elvator.rmbread.face.CameraRecorder;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.face.util.HeartbeatTimer;
import com.elvator.rmbread.main.ListHost;
import com.elvator.rmbread.main.MainHelper;
import com.elvator.rmbread.main.ShellActivity;
import com.elvator.rmbread.main.dialog.RecognizeDialog;
import com.elvator.rmbread.main.facecamera.FaceCameraFragment;
import com.elvator.rmbread.main.receive.PhoneReceiver;
import com.elvator.rmbread.main.rx.RxEventUtil;
import com.elvator.rmbread.main.rx.events.CmdSelectEvent;
import com.elvator.rmbread.main.rx.events.FileSelectEvent;
import com.elvator.rmbread.main.rx.events.MoreEvent;
import com.elvator.rmbread.main.rx.events.PhotoStateEvent;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListFragment;

public class HomeActivity extends TouchFormActivity implements ListHost, Callback<Object> {

    private RxEventUtil rxEventUtil;
    private LinearLayout changeSxLayout;
    private LinearLayout changePhotoModeLayout;
    private LinearLayout takePhotoLayout;
    private TextView captionText;
    /**
     * Main mode index: 0 real-time description, 1 scene Q&A, 2 text recognition; the swipe cycle
     * and updateModeText both rely on this range.
     */
    private int mode = 0;
    /**
     * Created once in onCreate and reused for every camera call and every fragment replace, so all
     * state it holds survives the mode switches.
     */
    private FaceCameraFragment cameraController;
    private PhoneReceiver phoneReceiver;
    private MainHelper modeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The helper is created before the layout and superclass setup, because the calls that
        // follow in this method already use it.
        this.modeView = new MainHelper(this);
        super.setContentView(getLayoutResId());
        this.modeView.checkSpeakAppInstalled();
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        registerPhoneReceiver();
        // The saved mode is read before the camera can be shown, because showCameraFragment
        // applies it to the fragment and to the title.
        mode = OcrSettings.getMainMode(this);
        cameraController = new FaceCameraFragment();
        this.modeView.init(savedInstanceState);
        // With the plugin available, the camera is shown once the permission step grants it;
        // otherwise only the speak service is bound.
        if (PluginChecker.isAvailable()) {
            ensurePermissions(ok -> {
                if (ok) showCameraFragment();
            });
        } else {
            this.modeView.bindSpeakService();
        }
        // Subscribes this activity to the four event types; onEvent receives them and sorts them
        // by type.
        rxEventUtil = new RxEventUtil.Builder(this)
                .addObservable(PhotoStateEvent.class)
                .addObservable(CmdSelectEvent.class)
                .addObservable(FileSelectEvent.class)
                .addObservable(MoreEvent.class)
                .register()
                .build();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.modeView.unbindSpeakService();
        // The subscription can still be null if onCreate failed before building it.
        if (rxEventUtil != null) {
            rxEventUtil.unRegisterEvents();
        }
        unregisterPhoneReceiver();
        RecognizeDialog.releaseResources();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        modeView.refreshCurrentTab();
        // 重新注册事件监听器
        if (rxEventUtil != null) {
            // Old subscriptions are dropped first, so the rebuilt set does not deliver each event
            // twice.
            rxEventUtil.unRegisterEvents();
        }
        rxEventUtil = new RxEventUtil.Builder(this)
                .addObservable(PhotoStateEvent.class)
                .addObservable(CmdSelectEvent.class)
                .addObservable(FileSelectEvent.class)
                .addObservable(MoreEvent.class)
                .register()
                .build();
    }

    @Override
    public TouchFormActivity getActivity() {
        return this;
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onItemSelected(int pos) {
        // While recording, only the three action keys are allowed. Any other position is refused
        // with a spoken notice.
        if (CameraRecorder.getInstance().isRecording() && !isActionKey(pos)) {
            Utils.forceSpeakDefault("当前正在录像，请先结束录像后再操作");
            return;
        }
        // Action keys skip the disclaimer and permission chain and dispatch at once; every other
        // position must pass ensurePermissions first.
        if (isActionKey(pos)) {
            dispatchMenuAction(pos);
            return;
        }
        ensurePermissions(ok -> {
            if (ok) dispatchMenuAction(pos);
        });
    }

    @Override
    public boolean onBlankTap() {
        // Always reports the tap as handled. The camera tap itself runs only after the permission
        // chain succeeds.
        ensurePermissions(ok -> {
            if (ok) cameraController.handleSingleTap();
        });

        return true;
    }

    @Override
    public void onUpDownSwipe(boolean enabled) {
        // Neither swipe direction is allowed while recording, because both would change how the
        // camera captures.
        if (CameraRecorder.getInstance().isRecording()) {
            Utils.forceSpeakDefault("当前正在录像，请先结束录像后再切换模式");
            return;
        }
        // True switches the capture sub-mode inside the current main mode; false steps to the next
        // main mode.
        if (enabled) {
            // 切换拍照模式
            cameraController.switchMode(this);
        } else {
            // 循环切换到下一个主模式
            // 0(Desc) -> 1(QA) -> 2(OCR) -> 0
            int nextMode = (mode + 1) % 3;
            // Example: from mode 2, (2 + 1) % 3 = 0, so the next title is the real-time
            // description label.
            String title;
            if (nextMode == 0) title = "实时描述";
            else if (nextMode == 1) title = "场景问答";
            else title = "文字识别";

            CmdItem item = new CmdItem(nextMode, title);
            // Sends the step through the same handler as a list selection, so the camera switch,
            // saving and speech all happen in one place.
            onEvent(new CmdSelectEvent(CmdSelectEvent.ListSelectEventType.MODEL_SELECTED, item));
        }
    }

    @Override
    public int getListMode() {
        return 0;
    }

    @Override
    public String getItemTitle(int pos) {
        // Positions match the clicks set in bindTitleClick (4, 5, 7, 8, 9). updateModeText also
        // uses these labels as content descriptions.
        switch (pos) {
            case 4:
                return "模式:" + this.modeView.topTitleText.getText().toString() + "已折叠，点击切换";
            case 5:
                return "更多";
            case 6:
                return this.captionText.getText().toString();
            case 7:
                // The label names the camera to switch to, which is the opposite of the current
                // one.
                return this.cameraController.isFrontCamera() ? "切换为后置摄像头" : "切换为前置摄像头";
            case 8:
                int recordMode = cameraController.getRecordMode();
                if (mode == 0) {
                    // Example: mode 0, record mode 1, recording and paused gives the resume label;
                    // recording and not paused gives the pause label.
                    if (recordMode == 1 && CameraRecorder.getInstance().isRecording()) {
                        // 正在录像中，根据暂停状态返回不同的文本
                        return CameraRecorder.getInstance().isPaused() ? "继续录像" : "暂停录像";
                    }
                    if (recordMode == 0) {
                        return "拍照";
                    } else if (recordMode == 1) {
                        return "开始录像";
                    } else {
                        return "拍照并识别";
                    }
                } else if (mode == 1) {
                    if (recordMode == 0) {
                        return "拍照问答";
                    } else {
                        return "开始问答";
                    }
                } else {
                    return "拍照识别";
                }
            case 9:
                // The label names the sub-mode that comes next. In mode 0 the order is 0 to 1 to 2
                // and back to 0, for example record mode 1 offers the photo-and-recognize mode.
                if (mode == 0) {
                    int videoMode = cameraController.getRecordMode();
                    if (videoMode == 0) {
                        return "切换为录像";
                    } else if (videoMode == 1) {
                        return "切换为拍照并识别";
                    } else {
                        return "切换为拍照";
                    }
                }
                if (mode == 1) {
                    int modeQA = cameraController.getRecordMode();
                    if (modeQA == 0) {
                        return "切换为实时对话";
                    } else {
                        return "切换为拍照问答";
                    }
                }
                // Any mode other than 0 or 1 uses the separate OCR sub-mode of the fragment, not
                // its record mode.
                int ocrMode = cameraController.getOcrMode();
                if (ocrMode == 0) {
                    return "切换为定时自动识别";
                } else if (ocrMode == 1) {
                    return "切换为拍照识别";
                } else {
                    return "切换为智能自动识别";
                }
            case 10:
                return "拍照详细描述";
            default:
                return "";
        }
    }

    public void setCaption(String caption) {
        captionText.setText(caption);
    }

    @Override
    public LinearLayout[] getTitleViews() {
        // Also caches the caption view and three button layouts in fields, which setCaption and
        // updateModeText use later. This must run before either of them.
        final LinearLayout topTitleText = super.findViewById(R.id.top_title);
        final LinearLayout btnMore = super.findViewById(R.id.btn_more);

        LinearLayout captureText = super.findViewById(R.id.capture_textview_layout);
        captionText = super.findViewById(R.id.capture_textview);

        changeSxLayout = super.findViewById(R.id.change_sx);
        takePhotoLayout = super.findViewById(R.id.take_photo);
        changePhotoModeLayout = super.findViewById(R.id.change_photo_mode);

        return new LinearLayout[]{topTitleText, btnMore, captureText, changeSxLayout, takePhotoLayout, changePhotoModeLayout};
    }

    @Override
    public void bindTitleClick() {
        final LinearLayout topTitleText = super.findViewById(R.id.top_title);
        final LinearLayout btnMore = super.findViewById(R.id.btn_more);
        LinearLayout takePhoto = super.findViewById(R.id.take_photo);
        LinearLayout changeSx = super.findViewById(R.id.change_sx);
        LinearLayout changePhotoMode = super.findViewById(R.id.change_photo_mode);

        topTitleText.setOnClickListener(v -> onItemSelected(4));
        btnMore.setOnClickListener(v -> onItemSelected(5));
        changeSx.setOnClickListener(v -> onItemSelected(7));
        takePhoto.setOnClickListener(v -> onItemSelected(8));
        changePhotoMode.setOnClickListener(v -> onItemSelected(9));
    }

    public void setTabsLocked(boolean locked) {
        if (this.modeView != null) {
            this.modeView.setTabsEnabled(locked);
        }
    }

    /**
     * Counts from the number of tab layouts held by the helper. For example, with four tabs the
     * action keys are positions 7, 8 and 9, matching the button clicks.
     */
    public boolean isActionKey(int index) {
        int tabCount = modeView.tabLayouts.length;
        return index == tabCount + 3 || index == tabCount + 4 || index == tabCount + 5;
    }

    public int getLayoutResId() {
        return R.layout.activity_main_home;
    }

    @Override
    public void onEvent(Object event) {
        // Only MODEL_SELECTED changes anything. Other command types fall through with no effect.
        if (event instanceof CmdSelectEvent) {
            CmdSelectEvent cmdEvent = (CmdSelectEvent) event;
            CmdSelectEvent.ListSelectEventType type = cmdEvent.getType();

            switch (type) {
                case MODEL_SELECTED:
                    CmdItem beanListItem = cmdEvent.getCmdItem();
                    String itemText = beanListItem.cmdStr;

                    // 尝试切换模式
                    if (!cameraController.trySwitchRecordMode(this, beanListItem.cmdStrId, true)) {
                        // 切换失败则不处理
                        return;
                    }

                    modeView.topTitleText.setText(itemText);
                    // The item id is used directly as the main mode index, so ids must stay within
                    // 0 to 2.
                    mode = beanListItem.cmdStrId;

                    // 保存模式
                    OcrSettings.setMainMode(this, mode);

                    // 语音播报所选模式及当前状态
                    String modeName = cameraController.getModeName();
                    // Speaks the chosen mode name together with the fragment's current sub-mode.
                    Fusion.syncForceTTS(itemText + "，当前为" + modeName);
                    updateModeText();
                    break;
                default:
                    break;
            }

        } else if (event instanceof MoreEvent) {
            MoreEvent moreEvent = (MoreEvent) event;
            
            // For the picture-position setting, the heartbeat starts only when the data is Boolean
            // true. Any other data, null included, stops it. Every other setting change reloads
            // the camera settings for the current mode.
            if (moreEvent.getType() == R.string.picture_position) {
                if (moreEvent.getData() instanceof Boolean && (Boolean) moreEvent.getData()) {
                    HeartbeatTimer.getInstance().start();
                } else {
                    HeartbeatTimer.getInstance().stop();
                }
            } else {
                cameraController.loadSettings(this, mode);
            }

        } else if (event instanceof FileSelectEvent) {
            FileSelectEvent fileEvent = (FileSelectEvent) event;
            // Only type 0 sends the chosen file to recognition; other types are ignored.
            if (fileEvent.getType() == 0) {
                cameraController.dispatchRecognized(fileEvent.getFilePath(), true);
            }

        } else if (event instanceof PhotoStateEvent) {
            PhotoStateEvent photoEvent = (PhotoStateEvent) event;
            int state = photoEvent.getState();

            // Only state 2 resumes the camera. Every other state pauses it.
            if (state != 2) {
                cameraController.onPause();
            } else {
                cameraController.onResume();
            }
        }
    }

    @Override
    public void showCameraIfNeeded() {
        ensurePermissions(ok -> {
            if (!ok) return;
            // Adds the fragment only when the container is empty, so a fragment already shown is
            // not replaced again.
            if (getFragmentManager().findFragmentById(R.id.fragment_container) == null) {
                showCameraFragment();
            }
        });
    }

    @Override
    public void onExit() {
        // Exit and back press go through the same path: the fragment handles its own exit first
        // and then runs the helper's back action.
        cameraController.handleExit(() -> modeView.onBackPressed());
    }

    @Override
    public void onSwitchCamera() {
        ensurePermissions(ok -> {
            if (!ok) return;
            // The paused state is passed only when a recording is both running and paused.
            boolean isPausedRecording = CameraRecorder.getInstance().isRecording() && CameraRecorder.getInstance().isPaused();
            cameraController.switchCamera(isPausedRecording);
        });
    }

    @Override
    public void onTwoFingerSwipeDown() {
        ensurePermissions(ok -> {
            if (ok) cameraController.toggleRecording();
        });
    }

    @Override
    public void onOpenRecordPage() {
        ensurePermissions(ok -> {
            if (ok) {
                cameraController.openRecordPage();
            } else {
                // Spoken when the permission chain reports failure, including when the 30-second
                // wait below refuses a new request.
                Utils.speakDefault("权限未就绪，无法进入设置或录像菜单。若刚才有权限提示，请确认选择「去开启」；也可到系统设置中为示例识图开启相机、录音和存储权限。");
            }
        });
    }

    @Override
    public void onBackPressed() {
        cameraController.handleExit(() -> modeView.onBackPressed());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back and both volume keys are always consumed here. Volume up zooms in and volume
            // down zooms out, and neither reaches the system volume.
            case KeyEvent.KEYCODE_BACK:
                onBackPressed();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                CameraRecorder.getInstance().zoom(true); // 放大
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                CameraRecorder.getInstance().zoom(false); // 缩小
                return true;
            default:
                // Other keys go to the helper first and reach the superclass only if the helper
                // does not handle them.
                if (this.modeView.handleKeyDown(keyCode)) {
                    return true;
                }
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The helper gets the first chance. The digit keys below then copy the touch gestures: 6
        // steps the main mode, 4 switches the sub-mode, 5 taps, 8 toggles recording and 2 switches
        // the camera.
        if (this.modeView.handleKeyUp(keyCode)) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_6:
                onUpDownSwipe(false);
                return true;
            case KeyEvent.KEYCODE_4:
                onUpDownSwipe(true);
                return true;
            case KeyEvent.KEYCODE_5:
                onBlankTap();
                return true;
            case KeyEvent.KEYCODE_8:
                onTwoFingerSwipeDown();
                return true;
            case KeyEvent.KEYCODE_2:
                onSwitchCamera();
                return true;
            case KeyEvent.KEYCODE_DEL:
                onOpenRecordPage();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                this.modeView.handleKeyUp(keyCode);
                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The voice service is stopped whenever the activity leaves the foreground.
        DMRMBApplication.getInstance().stopVoiceService();
    }

    private void registerPhoneReceiver() {
        phoneReceiver = new PhoneReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Listens for phone-state broadcasts; the receiver is removed again in onDestroy.
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        registerReceiver(phoneReceiver, intentFilter);
    }

    private void unregisterPhoneReceiver() {
        // Guards against a destroy that comes before the receiver was registered.
        if (phoneReceiver != null) {
            unregisterReceiver(phoneReceiver);
        }
    }

    private void dispatchMenuAction(int listPos) {
        // Positions count from the tab count. tabCount opens the selection shell and tabCount + 1
        // opens shell page 8. tabCount + 2 and every position outside these have no action.
        if (listPos == this.modeView.tabLayouts.length) {
            openShellMain();
        } else if (listPos == this.modeView.tabLayouts.length + 1) {
            openShellRecord();
        } else if (listPos == this.modeView.tabLayouts.length + 3) {
            cameraController.switchCamera(false);
        } else if (listPos == this.modeView.tabLayouts.length + 4) {
            cameraController.handleSingleTap();
        } else if (listPos == this.modeView.tabLayouts.length + 5) {
            // 切换拍照模式
            cameraController.switchMode(this);
        }
    }

    /**
     * 30000 ms: for 30 seconds after the permission dialog was shown, further requests fail at
     * once without another dialog.
     */
    private static final long PERMISSION_REQUEST_DEBOUNCE_MS = 30000;

    private long lastPermissionRequestTime = 0;

    /**
     * When the stored flag is false, next runs at once. Otherwise the disclaimer is shown, a
     * positive choice clears the flag so later calls skip the dialog, and next runs whatever the
     * choice.
     */
    private void confirmOcrDisclaimer(Action next) {
        if (!OcrSettings.isDisclaimerAgreed(this)) {
            next.call();
            return;
        }
        ConfirmDialog.open(this, "声明：示例识图的文字图像识别功能依托于第三方数据源，识别结果的正确性仅供参考，如因识别产生的结果对您的使用造成损失，示例公司不承担任何责任！", 
                choice -> {
                    if (choice) {
                        // 用户确认后不再显示声明
                        OcrSettings.setDisclaimerAgreed(this, false);
                    }
                    next.call();
                });
    }

    private void ensurePermissions(Callback<Boolean> callback) {
        confirmOcrDisclaimer(() -> {
            // Only the permissions still denied are returned, so an empty result means all four
            // are granted and the storage check runs directly.
            String[] deniedPermissions = Permissions.getDenied(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CAMERA});
            if (!Fusion.isEmpty(deniedPermissions)) {
                long currentTime = System.currentTimeMillis();
                // Example: a request at 10000 ms followed by one at 25000 ms differs by 15000 ms,
                // which is under 30000 ms, so the callback gets false and no dialog is shown.
                if (currentTime - lastPermissionRequestTime < PERMISSION_REQUEST_DEBOUNCE_MS) {
                    callback.onEvent(false);
                    return;
                }
                // The timestamp is set before the dialog opens, so the wait counts from when the
                // user is asked, whatever they answer.
                lastPermissionRequestTime = currentTime;
                ConfirmDialog.open(HomeActivity.this, 
                    "使用此功能，需要以下权限：\n存储：用于浏览和保存照片和录像；\n相机：用于拍照和录像功能；\n录音：用于录像功能；\n请在弹窗中选择「去开启」并在系统界面中允许；取消后右滑将进入设置或录像菜单失败。", 
                    "去开启", result -> {
                    if (result) {
                            // 用户选择“去开启”，则发起系统权限请求
                            PermissionRequest.Builder permissionRequest = Permissions.with(HomeActivity.this);
                            permissionRequest.permissions(
                                    Manifest.permission.READ_EXTERNAL_STORAGE, 
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.RECORD_AUDIO,
                                    Manifest.permission.CAMERA);
                            // Request code 110 goes to the permission library. The callback
                            // objects, not onActivityResult, receive the result.
                            permissionRequest.request(110, new PermissionCallback() {
                                @Override
                                public void onGranted() {
                                    // Clearing the timestamp after a grant means a later check is
                                    // not held back by the 30-second wait.
                                    lastPermissionRequestTime = 0;
                                    checkStorageAccess(ok -> callback.onEvent(true));
                                }

                                @Override
                                public void onDenied(DeniedPermissions permissions) {
                                    // A denial only speaks a hint; the caller's callback is not
                                    // invoked on this path.
                                    Utils.speakDefault("权限未允许，可到系统设置的应用权限中为示例识图手动开启");
                                }
                            });
                    } else {
                            // 用户选择不去开启，给出提示并结束权限请求
                            Utils.speakDefault("未开启权限，相关操作将不可用");
                            callback.onEvent(false);
                        }
                });
            } else {
                checkStorageAccess(ok -> callback.onEvent(true));
            }
        });
    }
    
    /**
     * On Android 11 and later without all-files access, the user is sent to the system settings
     * screen, and the callback is not called on that path. The camera is then shown from
     * onActivityResult instead. The callbacks passed in ignore the null argument.
     */
    private void checkStorageAccess(CommonListFragment.RefreshRequestHandler callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            ConfirmDialog.open(HomeActivity.this,
                    "为了能够保存拍摄的照片和录像，我们会申请管理所有文件的权限。是否进行授权？",
                    ok -> {
                        if (ok) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            // Request code 3 is matched in onActivityResult to continue once the
                            // user returns.
                            startActivityForResult(intent, 3);
                        }
                    });
        } else {
            callback.onRefreshRequest(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 3 is only started on Android 11 and later, where this storage query exists. The
        // camera is shown only if the user actually granted the access.
        if (requestCode == 3 && Environment.isExternalStorageManager()) {
            showCameraFragment();
        }
    }

    private void showCameraFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replace, rather than add, keeps a single camera fragment in the container even when this
        // runs more than once.
        transaction.replace(R.id.fragment_container, cameraController);
        transaction.commit();
        showHomeGuide();
        // Applies the saved mode to the fragment, passing false where the user-driven switch in
        // onEvent passes true.
        cameraController.trySwitchRecordMode(HomeActivity.this, mode, false);
        updateModeText();
    }

    private void updateModeText() {
        // A mode outside 0 to 2 leaves the title unchanged but still refreshes the button
        // descriptions.
        if (mode == 0) { // Desc
            this.modeView.topTitleText.setText("实时描述");
        } else if (mode == 1) { // QA
            this.modeView.topTitleText.setText("场景问答");
        } else if (mode == 2) { // OCR
            this.modeView.topTitleText.setText("文字识别");
            // Text recognition resets the fragment's record mode, so the labels for positions 8
            // and 9 are computed from the reset value.
            this.cameraController.resetRecordMode();
        }

        // The content descriptions reuse the list titles, so a screen reader announces the same
        // text the list speaks.
        this.changeSxLayout.setContentDescription(getItemTitle(7));
        this.takePhotoLayout.setContentDescription(getItemTitle(8));
        this.changePhotoModeLayout.setContentDescription(getItemTitle(9));
        this.modeView.refreshItemLayouts();
    }

    private void openShellMain() {
        ShellActivity.launch(this, ShellActivity.MODE_SELECT);
    }

    private void openShellRecord() {
        ShellActivity.launch(this, 8);
    }

    private void showHomeGuide() {
        // With the plugin present, no guide is spoken and the camera is marked ready at once.
        if (PluginChecker.isAvailable()) {
            this.cameraController.setBusy(false);
            return;
        }
        // The camera stays busy while the guide is spoken. The longer hint plays only when the
        // speak-prompt setting is on, and either branch clears the busy flag when it finishes.
        this.cameraController.setBusy(true);
        Utils.speakOrRun("看看界面", () -> {
            if (FaceSettings.isSpeakPrompt(this)) {
                Utils.speakOrRun("，触摸并点击屏幕底部的标签，可选择看看、相册、工具及我的以筛选需要查看的内容，也可直接通过双指左右滑动切换。", 
                        () -> this.cameraController.setBusy(false), true);
            } else {
                this.cameraController.setBusy(false);
            }
        }, true);
    }
}
