/*
 * First screen of the app. Users who have already agreed to the privacy terms, or who run in debug
 * mode, go straight to HomeActivity; everyone else sees the agreement text with two linked
 * documents. The same five actions (repeat the spoken tip, exit, agree, open the license, open the
 * policy) are reachable by swipe gestures and by keys, with agree and exit also on buttons. The
 * spoken tip needs a speech service, which is bound here when MessageHelper holds none yet and
 * then shared with MessageHelper.
 */
package com.elvator.rmbread;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import app.storage.KeyHandler;
import lib.support.speech.SpeakService;

import com.elvator.common.DebugLog;
import com.elvator.common.MessageHelper;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.gesture.GestureHelper;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.support.ui.PrivacyPolicyActivity;

public class MainActivity extends TouchFormActivity implements KeyHandler.KeyTapListener {
    private SpeakService service = null;
    private TextView tipsView;
    /**
     * Hands the connected service, this activity and the connection itself to the shared
     * MessageHelper, then speaks the tip; on disconnect MessageHelper is given null instead.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MainActivity.this.service = SpeakService.Stub.asInterface(service);
            MessageHelper.getInstance().setSpeakService(MainActivity.this.service, MainActivity.this, serviceConnection);
            MessageHelper.getInstance().speak(buildTipText());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MainActivity.this.service = null;
            MessageHelper.getInstance().setSpeakService(MainActivity.this.service, MainActivity.this, serviceConnection);
        }
    };

    private final KeyHandler keyHandler = new KeyHandler();

    /**
     * Link span that opens its document inside PrivacyPolicyActivity rather than through the
     * default link handling, drawn without an underline in a fixed color.
     */
    public class NoUnderLineSpan extends URLSpan {
        private final String url;

        public NoUnderLineSpan(String url) {
            super(url);
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            PrivacyPolicyActivity.start(MainActivity.this, url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(Color.parseColor("#00B2EE"));
        }
    }

    private void setupGestures(View view) {
        GestureHelper gestureHelper = new GestureHelper(this, view);
        gestureHelper.setGestureListener(20, (direction, e) -> MessageHelper.getInstance().speak(buildTipText()));
        gestureHelper.setGestureListener(3, (direction, e) -> DMRMBApplication.getInstance().exitApp()); // 左滑
        gestureHelper.setGestureListener(4, (direction, e) -> agreePrivacy()); // 右滑
        gestureHelper.setGestureListener(1, (direction, e) -> PrivacyPolicyActivity.start(this, "https://privacy.example/license.html")); // 上滑
        gestureHelper.setGestureListener(2, (direction, e) -> PrivacyPolicyActivity.start(this, "https://privacy.example/policy.html?t10")); // 下滑
    }

    /**
     * Agreement is stored before leaving, so the next launch skips this screen through
     * checkAgreed.
     */
    private void agreePrivacy() {
        OcrSettings.setPrivacyAgreed(this, true);
        openHome();
    }

    /**
     * Stops the app's voice service as a side effect on every call, then wraps the tips view's
     * current text in fixed spoken instructions, so tipsView must already be set.
     */
    private String buildTipText() {
        DMRMBApplication.getInstance().stopVoiceService();
        return "欢迎使用慧眼助手，" + tipsView.getText().toString() + "，无障碍下左滑退出，右滑同意，上划查看软件使用许可，下划查看隐私协议";
    }

    /**
     * In debug mode agreement is also written, not just returned, so it holds for later launches.
     */
    private boolean checkAgreed() {
        if (OcrSettings.isPrivacyAgreed(this)) return true;
        if (DebugLog.isDebugMode(this)) {
            OcrSettings.setPrivacyAgreed(this, true);
            return true;
        }
        return false;
    }

    private void openHome() {
        Intent intent = new Intent(this, HomeActivity.class);
        startActivity(intent);
        // finish ends this screen, so going back from the home screen does not return here.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Returns before setContentView, so tipsView stays null on this path and no layout is
        // built.
        if (checkAgreed()) {
            openHome();
            return;
        }

        setContentView(R.layout.dialog_privacy);
        View mainView = findViewById(R.id.mainView);
        tipsView = findViewById(R.id.tips);

        String tips = "您需要同意用户协议与隐私政策后才能使用慧眼助手。\n如您不同意，很遗憾我们无法为您提供服务。您可阅读《软件使用许可》和《隐私协议》了解详细信息。如你同意，请点击\"同意\"或右滑开始接受我们的服务。";
        SpannableString privacySpanableStr = new SpannableString(tips);
        // The span offsets are character positions inside tips; any change to that text must move
        // both pairs so each link still covers the intended words.
        privacySpanableStr.setSpan(new NoUnderLineSpan("https://privacy.example/license.html"),
                50, 56, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacySpanableStr.setSpan(new NoUnderLineSpan("https://privacy.example/policy.html?t10"),
                59, 63, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tipsView.setText(privacySpanableStr);
        tipsView.setMovementMethod(LinkMovementMethod.getInstance());

        // Binds only when MessageHelper has no speech service yet. The tip is then spoken from
        // onServiceConnected; otherwise it is spoken right away, after tipsView holds its text.
        if (MessageHelper.getInstance().getSpeakService() == null) {
            Intent intent = new Intent();
            intent.setAction("com.elvator.phoneapp.SpeakServiceForApp");
            intent.setPackage("com.elvator.phoneapp");
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
            MessageHelper.getInstance().speak(buildTipText());
        }

        (findViewById(R.id.btn_agree)).setOnClickListener((v) -> MainActivity.this.agreePrivacy());
        (findViewById(R.id.btn_disagree)).setOnClickListener((v) -> DMRMBApplication.getInstance().exitApp());

        setupGestures(mainView);
        keyHandler.attach(this);
    }

    @Override
    protected void onDestroy() {
        // service is non-null only after a connection, so the unbind is skipped when binding never
        // completed.
        if (service != null)
            unbindService(serviceConnection);
        DMRMBApplication.getInstance().stopVoiceService();
        super.onDestroy();
    }

    /**
     * Mirrors the swipe gestures for key users; returning true marks the key as handled and false
     * reports it as not handled.
     */
    @Override
    public boolean onKeyTap(int key) {
        switch (key) {
        case KeyEvent.KEYCODE_ENTER:
        case KeyEvent.KEYCODE_DPAD_CENTER:
            MessageHelper.getInstance().speak(this.buildTipText());
            return true;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            DMRMBApplication.getInstance().exitApp();
            return true;
        case KeyEvent.KEYCODE_DPAD_UP:
            PrivacyPolicyActivity.start(this, "https://privacy.example/license.html");
            return true;
        case KeyEvent.KEYCODE_DPAD_DOWN:
            PrivacyPolicyActivity.start(this, "https://privacy.example/policy.html?t10");
            return true;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            this.agreePrivacy();
            return true;
        default:
            return false;
        }
    }
}
