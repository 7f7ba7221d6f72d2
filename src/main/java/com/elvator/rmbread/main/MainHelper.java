/*
 * Maps gestures and hardware keys onto one focus ring for the main screen, speaks and highlights
 * whatever gains focus, and opens the matching activity or host action when the selection is
 * confirmed. The ring is made of the four bottom tabs, then the host's extra item views, then the
 * rows of the activity's list. A ListHost supplies the activity, the current list mode, the item
 * views and titles, and the callbacks. init must run before anything else, because it fills the
 * view arrays and builds the gesture handler that the touch, gesture and key paths all read. Those
 * paths share currentTab and forceFocusRefresh. Static helpers also check and launch image and
 * video recognition, and the class binds the speech service that other code reads.
 */
package com.elvator.rmbread.main;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import lib.support.speech.SpeakService;

import com.alibaba.fastjson.JSONObject;
import com.elvator.common.CmdItem;
import com.elvator.common.DebugLog;
import com.elvator.common.EffectPlayer;
import com.elvator.common.ListItem;
import com.elvator.common.MessageHelper;
import com.elvator.common.PluginChecker;
import com.elvator.common.gesture.GestureHandler;
import com.elvator.rmbread.DMRMBApplication;
import com.elvator.rmbread.HomeActivity;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.CameraRecorder;
import com.elvator.rmbread.face.MainViewLayout;
import com.elvator.rmbread.main.facecamera.RecognizeTalkFragment;
import com.elvator.rmbread.main.media.OcrRequestService;
import com.elvator.rmbread.main.recognition.ImageUtils;
import com.elvator.rmbread.ocr.fragment.OcrListFragment;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.elvator.support.ui.CommonListLevel;

import java.io.File;

public class MainHelper {
    /**
     * Static, so it is shared by every instance: the service connection fills it and clears it to
     * null on disconnect, and MessageHelper gets the same reference.
     */
    public static SpeakService speakService;

    private final ListHost host;
    /**
     * Index into the combined tab-plus-item space: 0 to 3 are the bottom tabs and
     * tabLayouts.length onward are itemLayouts. It is -1 while focus sits on a list row.
     */
    private int currentTab = 0;
    /**
     * Time in milliseconds of the first back press. A value of 0 means no press is pending.
     */
    private long lastBackTime = 0;
    private ServiceConnection speakConnection;
    private MainViewLayout mainViewLayout;
    /**
     * Set by gesture 27 and cleared by the next focus change. While it is set, moving to the
     * already focused element still redraws it and announces it again.
     */
    private boolean forceFocusRefresh;

    private LinearLayout[] itemLayouts;
    public LinearLayout[] tabLayouts;
    private TextView[] tabTexts;
    public TextView topTitleText;

    public MainHelper(ListHost host) {
        this.host = host;
    }

    /**
     * Shorthand that lets the caller's activity decide between pushing a fragment and launching
     * the shell activity.
     */
    public static void recognizeVideo(Activity activity, String videoPath, int videoType) {
        recognizeVideo(activity, videoPath, videoType, false);
    }

    /**
     * Type 0 runs the engine limit checks and the 50 MB confirmation. Any type below 1 gets the
     * confirmation, and accepting it re-enters with type 1, which skips both. Example: an 80 MB,
     * 30-second clip in engine mode 1 passes the 150 MB, 4 s and 40 s checks, then asks for
     * confirmation because 80 > 50. After a right swipe it re-enters as type 1 and launches.
     */
    public static void recognizeVideo(Activity activity, String videoPath, int videoType, boolean forceShell) {
        if(!DMRMBApplication.getInstance().needsOcrModel()) {
            Utils.forceSpeakDefault("正式版用户才可使用此功能！");
            return;
        }
        File videFile = new File(videoPath);
        if (!videFile.exists()) {
            Utils.forceSpeakDefault("视频文件不存在！");
            return;
        }
        // Duration is in milliseconds, which is why the limits below are written as seconds times
        // 1000.
        int duration = (int)ImageUtils.getVideoDuration(videoPath);
        Log.d("VideoRecognize:","Enter into this duration:"+duration);
        if (videoType == 0) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The engine mode comes from default shared preferences, and mode 0 is assumed when
            // nothing is stored. Only modes 0 and 1 have limits here, so any other value passes
            // straight to the duration floor.
            int modeType = prefs.getInt("mode_2_engine", 0);
            if (modeType == 1 && videFile.length() > 150 * 1024 * 1024) {
                ConfirmDialog.open(activity, "通义千问百炼大模型暂不支持超过150mb的视频文件。", b -> {});
                return;
            } else if (modeType == 0 && videFile.length() > 150 * 1024 * 1024) {
                ConfirmDialog.open(activity, "谷歌Gemini 大模型暂不支持超过150mb的视频文件。", b -> {});
                return;
            }
            // The 4-second minimum applies whatever the engine mode is.
            if (duration < 4*1000) {
                ConfirmDialog.open(activity, "当前视频时长" + Utils.formatDuration(duration)
                        + "，视频理解必须大于等于4秒", b -> {
                });
                return;
            }
            if (modeType == 1 && duration > 40*1000) {
                ConfirmDialog.open(activity, "当前视频时长" + Utils.formatDuration(duration)
                        + "，通义千问百炼大模型暂不支持超过40秒的视频文件", b -> {
                });
                return;
            } else if(modeType == 0 && duration > 5*60*1000) {
                ConfirmDialog.open(activity, "当前视频时长" + Utils.formatDuration(duration)
                        + "，谷歌Gemini 大模型暂不支持超过5分钟的视频文件", b -> {
                });
                return;
            }
        }
        // Any type of 1 or above bypasses this prompt, so the recursive call with 1 cannot ask
        // again.
        if (videoType < 1 && videFile.length() > 50 * 1024 * 1024) {
            ConfirmDialog.open(activity, "您要执行理解的视频已超过50mb。" +
                    "友情提示：视频文件越大所需等待的识别时长也就相对越久，同时也会消耗更多点币。" +
                    "右滑继续执行视频理解，左滑取消", new FullScreenDialog.onResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                recognizeVideo(activity, videoPath, 1, forceShell);
                            }
                        }
                    });
            return;
        }else{
            // The fragment can be pushed only onto a CommonListActivity. Any other activity, or
            // forceShell, goes through ShellActivity with the request serialized as JSON.
            if(forceShell || !(activity instanceof CommonListActivity)) {
                JSONObject requestJSON = new JSONObject();
                requestJSON.put("columId", 0);
                // data_type 1 marks a video request. recognizeImage sends 0 with the same other
                // keys.
                requestJSON.put("data_type", 1);
                requestJSON.put("main_type", 0);
                requestJSON.put("url", videoPath);
                requestJSON.put("duration", duration);
                ShellActivity.launchWithParams(activity, ShellActivity.EXCHANGE_TALK, requestJSON.toJSONString());
                return;
            }
            CommonListActivity mCommonListActivity=(CommonListActivity)activity;
            mCommonListActivity.enter(new RecognizeTalkFragment(mCommonListActivity, 0,0,1,videoPath, duration));
        }
    }

    /**
     * The image is shrunk and saved to a temporary file before launching, so the request carries
     * the file path rather than the bitmap. Each failure step speaks the same notice and stops.
     */
    public static void recognizeImage(Activity activity, String imagePath, boolean forceShell) {
        if(!DMRMBApplication.getInstance().needsOcrModel()) {
            Utils.speakDefault("正式版用户才可使用此功能！");
            return;
        }
        // Any recognition still running is cancelled before the new image is prepared.
        OcrRequestService.cancelRecognition();
        Bitmap bitmap = Utils.loadBitmap(imagePath);
        if (bitmap == null) {
            Utils.speakDefault("图片解析失败");
            return;
        }

        Bitmap resized = CameraRecorder.getInstance().compressToSize(bitmap, 500);
        // The original bitmap is recycled as soon as the compressed copy exists, and the copy is
        // recycled once it is saved. Neither may be used after these calls.
        bitmap.recycle();
        if (resized == null) {
            Utils.speakDefault("图片解析失败");
            return;
        }
        String tempPath = com.elvator.rmbread.face.util.MediaFileUtil.saveOcrBitmap(activity, resized, "ocr_temp");
        resized.recycle();
        if (Fusion.isEmpty(tempPath)) {
            Utils.speakDefault("图片解析失败");
            return;
        }

        JSONObject requestJSON = new JSONObject();
        requestJSON.put("columId", 0);
        requestJSON.put("data_type", 0);
        requestJSON.put("main_type", 0);
        requestJSON.put("url", tempPath);
        ShellActivity.launchWithParams(activity, ShellActivity.EXCHANGE_TALK, requestJSON.toJSONString());
    }

    /**
     * Builds the gesture handler on mainViewLayout, so init must have set that field first.
     * Gestures 1 and 2 are refused with a prompt when their plugin flag is off, before the base
     * class dispatches them.
     */
    private void registerKeyHandlers(final Context context) {
        GestureHandler gestureDetector = new GestureHandler(context, mainViewLayout){
            @Override
            protected void onGesture(int key, MotionEvent event) {
                if((key == 1 && !PluginChecker.getInstance().isUpGestureEnabled(key))|| (key == 2 && !PluginChecker.getInstance().isDownGestureEnabled(key))) {
                    GestureHandler.promptGestureUnavailable(context, key);
                    return;
                }
                super.onGesture(key, event);
            }
        };
        gestureDetector.configure(true, 1200);
        gestureDetector.register(23, (event, gesture) -> host.onRefresh());

        // In click mode the focus-moving gestures are not registered, because init wires the tabs
        // to click listeners instead.
        if(!PluginChecker.isClickMode()) {
            gestureDetector.register(22, (event, gesture) -> handleTouch(event));
            // Only move events of gesture 25 are handled, which makes focus follow the finger as
            // it drags.
            gestureDetector.register(25, (event, gesture) -> {
                if(event.getAction() != MotionEvent.ACTION_MOVE) {
                    return;
                }
                handleTouch(event);
            });
            gestureDetector.register(21, (event, gesture) -> confirmSelection());
            gestureDetector.register(1, (event, gesture) -> moveFocus(false));
            gestureDetector.register(2, (event, gesture) -> moveFocus(true));
            gestureDetector.register(26, (event, gesture) -> {
                // In any scroll mode other than 0, the list is slid only when start is less than
                // end.
                if(PluginChecker.getInstance().getScrollMode() == 0 || gesture.getStart() < gesture.getEnd()) {
                    if(host.getActivity() instanceof CommonListActivity) {
                        ((CommonListActivity)host.getActivity()).mListView.slideTo((int)gesture.getStart(), (int)gesture.getEnd());
                    }
                }
            });
        }
        // Gesture 20 is the only touch path in touch mode, so touching the element that already
        // has focus activates it.
        gestureDetector.register(20, (event, gesture) -> handleTouchAt(event, true));
        gestureDetector.register(3, (event, gesture) -> host.onSwipeLeft());
        gestureDetector.register(4, (event, gesture) -> host.onSwipeRight());
        gestureDetector.register(8, (event, gesture) -> host.onUpDownSwipe(true));
        gestureDetector.register(7, (event, gesture) -> host.onUpDownSwipe(false));
        // These open the neighbouring tab's activity directly, without the highlight step that
        // stepTab takes.
        gestureDetector.register(-8, (event, gesture) -> openAdjacentTab(false));
        gestureDetector.register(-9, (event, gesture) -> openAdjacentTab(true));
        gestureDetector.register(-11, (event, gesture) -> host.onTwoFingerSwipeUp());
        gestureDetector.register(-10, (event, gesture) -> host.onTwoFingerSwipeDown());
        /* 下次焦点变化时强制刷新并重新播报 */
        gestureDetector.register(27, (event, gesture) -> forceFocusRefresh = true);
    }

    /**
     * Goes through requestSwitchPage with modeChanged true, so the page-switch sound plays and a
     * tab that is already the list mode is not reopened.
     */
    protected void selectTab(int tabItem){
        requestSwitchPage(tabItem, true);
    }

    /**
     * Returns true only when list focus actually changed. With touchFocus, touching the row that
     * is already selected returns false, and the caller then confirms it. Any activity that is not
     * a CommonListActivity, BaseListActivity included, always yields false.
     */
    private boolean selectListItem(int position, boolean touchFocus) {
        Activity activity = host.getActivity();
        int selectedPosition;
        if(activity instanceof CommonListActivity|| activity instanceof BaseListActivity) {
            if(activity instanceof CommonListActivity) {
                CommonListActivity mCommonListActivity = (CommonListActivity) activity;
                selectedPosition = mCommonListActivity.mListView == null ? 0: mCommonListActivity.mListView.getSelectedPosition();
                if (touchFocus && selectedPosition== position) {
                    return false;
                }
                if (selectedPosition != position || forceFocusRefresh) {
                    forceFocusRefresh = false;
                    if (mCommonListActivity.mListView != null) {
                        mCommonListActivity.mListView.selectItem(position);
                    }
                    // A real row takes focus away from the tabs, so currentTab becomes -1 and
                    // every tab and item highlight is cleared. Position -1 leaves them as they
                    // are.
                    if (position != -1) {
                        this.currentTab = -1;
                        for (LinearLayout layout : tabLayouts) {
                            layout.setBackground(null);
                        }
                        for (LinearLayout layout : itemLayouts) {
                            layout.setBackground(null);
                        }
                    }
                    return true;
                }
                return false;
            }else{
                return false;
            }
        }
        return false;
    }

    private boolean handleTouch(MotionEvent ev) {
        return handleTouchAt(ev, false);
    }

    /**
     * With touchMode true, touching the element that already has focus activates it instead of
     * re-announcing it. Hit tests compare the event's coordinates, made window positions from the
     * gesture view's, against window positions.
     */
    private boolean handleTouchAt(MotionEvent ev, boolean touchMode) {
        // One Rect and one location array are reused for every hit test. The touch point is
        // computed before the loop because the loop overwrites location.
        Rect myViewRect = new Rect();
        int[] location = new int[2];
        mainViewLayout.getLocationInWindow(location);
        int touchX = (int) ev.getX() + location[0];
        int touchY = (int) ev.getY() + location[1];
        for (int i = 0; i < tabLayouts.length; i++) {
            View v = tabLayouts[i];
            v.getLocationInWindow(location);
            myViewRect.left = location[0];
            myViewRect.top = location[1];
            myViewRect.right = location[0] + v.getWidth();
            myViewRect.bottom = location[1] + v.getHeight();
            if (myViewRect.contains(touchX, touchY)) {
                // With touchMode, a tab touched while already focused returns false, and it is
                // confirmed instead.
                boolean changed = selectTab(i,touchMode);
                if(!changed && touchMode) {
                    confirmSelection();;
                }
                return changed;
            }
        }
        for (int i = 0; i < itemLayouts.length; i++) {
            View v = itemLayouts[i];
            v.getLocationInWindow(location);
            myViewRect.left = location[0];
            myViewRect.top = location[1];
            myViewRect.right = location[0] + v.getWidth();
            myViewRect.bottom = location[1] + v.getHeight();
            if (myViewRect.contains(touchX, touchY)) {
                // Item views are indexed after the tabs. With four tabs, itemLayouts[1] is element
                // 5.
                boolean changed = selectTab(i + tabLayouts.length,touchMode);
                if(!changed && touchMode) {
                    activateCurrentTab();;
                }
                return changed;
            }
        }

        Activity activity = host.getActivity();
        if(activity instanceof CommonListActivity) {
            CommonListActivity mCommonListActivity = (CommonListActivity)activity;
            if(mCommonListActivity.mListView != null) {
                for (int i=0; i<mCommonListActivity.mListView.getChildCount(); i++) {
                    View v= mCommonListActivity.mListView.getChildAt(i);
                    v.getLocationInWindow(location);
                    myViewRect.left = location[0];
                    myViewRect.top = location[1];
                    myViewRect.right = location[0] + v.getWidth();
                    myViewRect.bottom = location[1] + v.getHeight();
                    if (myViewRect.contains(touchX, touchY)) {
                        // Child indexes count only the visible rows, so the first visible position
                        // is added to get the adapter position. Example: child 2 with first
                        // visible row 10 selects row 12.
                        boolean changed = selectListItem(i+mCommonListActivity.mListView.getFirstVisiblePosition(),touchMode);
                        if(!changed && touchMode) {
                            confirmSelection();
                        }
                        return changed;
                    }
                }
            }
        }
        // A touch that hits nothing goes to the host's onBlankTap, which says if it handled it.
        if(touchMode) {
            return host.onBlankTap();
        }
        return false;
    }

    /**
     * Returns true when focus moved or a forced refresh was due. Only the matching layout gets the
     * shape_view_2 highlight, and every other layout is cleared. The list selection is reset to -1
     * so that a list row and a tab are never both focused.
     */
    private boolean selectTab(int tab, boolean touchFocus){
        if (touchFocus && currentTab == tab) {
            return false;
        }
        Log.d("BaseMainHelper", "onTabItemFocusChanged: " + tab + " " + currentTab);
        if (currentTab != tab || forceFocusRefresh){
            Activity activity = host.getActivity();
            currentTab = tab;
            forceFocusRefresh = false;
            if(activity instanceof CommonListActivity) {
                CommonListActivity mCommonListActivity = (CommonListActivity)activity;
                if(mCommonListActivity.mListView != null) {
                    mCommonListActivity.mListView.setSelectedPosition(-1);
                }
            }
            DebugLog.trace(activity);
            EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_LINE_SWITCH);
            for (int i = 0; i < tabLayouts.length; i++) {
                LinearLayout layout = tabLayouts[i];
                if (i == tab) {
                    layout.setBackground(activity.getResources().getDrawable(R.drawable.shape_view_2));
                    // A tab is announced as selected only when it equals the host's current list
                    // mode.
                    Utils.speakDefault(getTabTitle(tab) + (host.getListMode() == tab ? "已选中" : "未选中"));
                } else {
                    layout.setBackground(null);
                }
            }
            for (int i = 0; i < itemLayouts.length; i++) {
                LinearLayout layout = itemLayouts[i];
                if (i + tabLayouts.length == tab) {
                    layout.setBackground(activity.getResources().getDrawable(R.drawable.shape_view_2));
                    // In list mode 1 the host activity is cast to PhotosActivity to read each
                    // item's checked state. Other modes just speak the title when it is not empty.
                    if(host.getListMode() == 1) {
                        Utils.speakDefault(getTabTitle(tab) + (((PhotosActivity)host.getActivity()).isTabChecked(tab)?"已选中":"未选中"));
                    }else{
                        String title = getTabTitle(tab);
                        if(!Fusion.isEmpty(title)) {
                            Utils.speakDefault(title);
                        }
                    }
                } else {
                    layout.setBackground(null);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Targets below tabLayouts.length are tabs. Such a tab is highlighted when it is already the
     * list mode, and otherwise its activity opens. Higher targets go to host.onItemSelected. Both
     * openings are skipped while recording is blocked. With modeChanged false, as in init, neither
     * the trace nor the sound fires.
     */
    private void switchPage(int position, boolean modeChanged) {
        if (modeChanged) {
            DebugLog.trace(host.getActivity());
        }
        for (int i = 0; i < tabLayouts.length; i++) {
            boolean selected = position == i;
            if (selected) {
                if (modeChanged) {
                    EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_PAGE_SWITCH);
                }
            } else {
                // Only the tabs that are not selected are reset here. The selected tab gets its
                // shape_view_3 and blue text further down, and only when it matches the list mode.
                tabLayouts[i].setSelected(false);
                tabLayouts[i].setBackground(null);
                tabTexts[i].setTextColor(host.getActivity().getResources().getColor(R.color.black));
            }
        }
        for (int i=0; i<itemLayouts.length; i++) {
            final boolean selected = position == (tabLayouts.length+i);
            itemLayouts[i].setSelected(selected);
            itemLayouts[i].setBackground(selected ? host.getActivity().getResources().getDrawable(R.drawable.shape_view_3): null);
        }
        if (position <= tabLayouts.length - 1) {
            if(host.getListMode() == position) {
                tabLayouts[position].setSelected(true);
                tabLayouts[position].setBackground(host.getActivity().getResources().getDrawable(R.drawable.shape_view_3));
                tabTexts[position].setTextColor(host.getActivity().getResources().getColor(R.color.filter_color_blue));
            }else if(!isRecordingBlocked(position)) {
                openTabActivity(position);
            }
        } else if(!isRecordingBlocked(position)){
            host.onItemSelected(position);
        }
    }

    /**
     * Reselecting the current mode is ignored unless that index is a home action key, which must
     * still be able to fire on every selection.
     */
    private void requestSwitchPage(int position, boolean modeChanged) {
        if(host.getListMode() == position && modeChanged && !isHomeTabItem(position)) {
            return;
        }
        switchPage(position, modeChanged);
    }

    /**
     * Returns true, after speaking a notice, only while the camera is recording and the target is
     * not a home action key.
     */
    private boolean isRecordingBlocked(int tab) {
        if (!CameraRecorder.getInstance().isRecording()) {
            return false;
        }
        if (isHomeTabItem(tab)) {
            return false;
        }
        Utils.forceSpeakDefault("当前正在录像，请先单击结束或暂停录像，右滑进入录像菜单保存后再切换");
        return true;
    }

    /**
     * Indexes 0 to 3 have fixed tab names, and anything higher is asked of the host, which may
     * return an empty title.
     */
    private String getTabTitle(int tab) {
        switch (tab) {
            case 0:
                return "看看";
            case 1:
                return "相册";
            case 2:
                return "工具";
            case 3:
                return "我的";
            default:
                return host.getItemTitle(tab);
        }
    }

    /**
     * Checks the recording block again because stepTab and the adjacent-tab paths reach this
     * method without passing through switchPage. Indexes outside 0 to 3 start nothing.
     */
    private void openTabActivity(int tab) {
        if (isRecordingBlocked(tab)) {
            return;
        }
        Activity activity = host.getActivity();
        Intent intent;
        switch (tab) {
            case 0:
                intent = new Intent(host.getActivity(), HomeActivity.class);
                break;
            case 1:
                intent = new Intent(host.getActivity(), PhotosActivity.class);
                break;
            case 2:
                intent = new Intent(host.getActivity(), ToolsActivity.class);
                break;
            case 3:
                intent = new Intent(host.getActivity(), MineActivity.class);
                break;
            default:
                return;
        }
        activity.startActivity(intent);
    }

    /**
     * A selected list row is dispatched to the current page, as a command or as a data item
     * depending on its type, and that ends the call. Without a selected row, the focused tab or
     * item is confirmed as activateCurrentTab does.
     */
    private void confirmSelection(){
        EffectPlayer.play(EffectPlayer.EffectType.EFFECT_TYPE_TB_VIEW_CLICKED);
        Activity act=host.getActivity();
        if(act instanceof CommonListActivity) {
            CommonListActivity mCommonListActivity = (CommonListActivity)act;
            ListItem listItem=mCommonListActivity.mListView== null? null: mCommonListActivity.mListView.getSelectedListItem();
            if(listItem!=null){
                CommonListLevel level = mCommonListActivity.getCurrentLevel();
                if(level != null && level.getCurrentPage() != null){
                    CommonListFragment page = level.getCurrentPage();
                    if ((listItem instanceof CmdItem)) {
                        page.onCmdItemClicked((CmdItem) listItem);
                    } else {
                        page.onDataItemClicked(listItem);
                    }
                }
                return;
            }
        }
        if(isHomeTabItem(currentTab)) {
            host.onItemSelected(currentTab);
        }else{
            selectTab(currentTab);
        }
    }

    /**
     * True only when the host object itself is a HomeActivity and reports the index as an action
     * key.
     */
    private boolean isHomeTabItem(int index){
        if(!(host instanceof HomeActivity)) {
            return false;
        }
        return ((HomeActivity)host).isActionKey(index);
    }

    /**
     * Inside a nested list level with rows, focus wraps within the list alone. Otherwise it walks
     * a ring of tabs, then items, then list rows, and back to tab 0. Example with 4 tabs, 3 items
     * and 5 rows: element 6 forward goes to row 0, and row 4 forward goes to tab 0. Backward from
     * tab 0 goes to the last row, or to element 6 when the list is empty.
     */
    private void moveFocus(boolean forward){
        int selectCount = tabLayouts.length + itemLayouts.length;
        Activity activity = host.getActivity();

        int listModePosition = 0, listModeCount = 0;
        if(activity instanceof CommonListActivity) {
            CommonListActivity mCommonListActivity = (CommonListActivity)activity;
            listModePosition = mCommonListActivity.mListView == null ? 0 : mCommonListActivity.mListView.getSelectedPosition();
            listModeCount = mCommonListActivity.getListItems().size();
            // Level 1 is the top level. At level 1 the list shares the ring with the tabs instead
            // of wrapping on its own.
            if(mCommonListActivity.mCurrentLevel != 1 && listModeCount != 0) {
                int nextFocus = listModePosition + (forward ? 1: -1);
                if(nextFocus < 0) {
                    nextFocus = listModeCount - 1;
                }else if (nextFocus >= listModeCount) {
                    nextFocus = 0;
                }
                forceFocusRefresh = false;
                mCommonListActivity.mListView.selectItem(nextFocus);
                return;
            }
        }
        if (currentTab != -1) {
            if (forward) {
                if (currentTab < selectCount - 1) {
                    selectTab(currentTab + 1, false);
                } else if (listModeCount != 0) {
                    selectListItem(0, false);
                } else {
                    selectTab(0, false);
                }
            } else {
                if (currentTab > 0) {
                    selectTab(currentTab - 1, false);
                } else {
                    if (listModeCount != 0) {
                        selectListItem(listModeCount - 1, false);
                    } else {
                        selectTab(selectCount - 1, false);
                    }
                }
            }
        } else if (listModeCount != 0) {
            if (forward) {
                if (listModeCount - 1 > listModePosition) {
                    selectListItem(listModePosition + 1, false);

                } else {
                    selectTab(0, false);
                }
            } else {
                if (listModePosition > 0) {
                    selectListItem(listModePosition - 1, false);
                } else {
                    selectTab(selectCount - 1, false);
                }
            }
        } else {
            if (forward) {
                selectTab(0, false);
            } else {
                selectTab(selectCount - 1, false);
            }
        }
    }

    /**
     * Home action keys fire the host callback directly. Any other index is treated as a page
     * switch.
     */
    private void activateCurrentTab(){
        if(isHomeTabItem(currentTab)) {
            host.onItemSelected(currentTab);
        }else{
            selectTab(currentTab);
        }
    }

    /**
     * Moves one tab from the current list mode through requestSwitchPage, and stops at either end.
     * Example with 4 tabs: forward from mode 3 does nothing.
     */
    private void stepTab(boolean forward){
        int nextTab;
        if (forward) {
            if(host.getListMode()+1>= tabLayouts.length) {
                return;
            }
            nextTab = host.getListMode()+1;
        }else {
            if(host.getListMode()-1<0) {
                return;
            }
            nextTab = host.getListMode()-1;
        }
        selectTab(nextTab);
    }

    /**
     * Same bounds as stepTab, but it opens the activity straight away with no highlight or
     * announcement.
     */
    private void openAdjacentTab(boolean forward){
        int nextTab;
        if (forward) {
            if(host.getListMode()+1>=tabLayouts.length) {
                return;
            }
            nextTab = host.getListMode()+1;
        }else {
            if(host.getListMode()-1<0) {
                return;
            }
            nextTab = host.getListMode()-1;
        }
        openTabActivity(nextTab);
    }

    /**
     * Does nothing when TTS is forbidden. host.onSpeakServiceConnected runs only once the service
     * connects, not when binding is requested.
     */
    public void bindSpeakService() {
        if(!Fusion.forbiddenTTS()) {
            // The connection object is kept in a field so unbindSpeakService can hand the same
            // instance back.
            speakConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    speakService = SpeakService.Stub.asInterface(service);
                    MessageHelper.getInstance().setSpeakService(speakService, host.getActivity(), speakConnection);

                    host.onSpeakServiceConnected();
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    speakService = null;
                    MessageHelper.getInstance().setSpeakService(speakService, host.getActivity(), speakConnection);
                }
            };
            Intent mIntent = new Intent();
            mIntent.setAction("com.elvator.phoneapp.SpeakServiceForApp");
            mIntent.setPackage("com.elvator.phoneapp");
            // The service is bound in another package by explicit action and package name, and
            // BIND_AUTO_CREATE starts it if it is not running.
            host.getActivity().bindService(mIntent, speakConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void init(Bundle savedInstanceState) {
        final Activity activity = host.getActivity();
        // Must be found before registerKeyHandlers, which builds the gesture handler around this
        // view and also uses it for hit-test offsets.
        mainViewLayout = activity.findViewById(R.id.content_layout);

        registerKeyHandlers(activity);

        LinearLayout tabMain = activity.findViewById(R.id.tab_main);
        LinearLayout tabPhotos = activity.findViewById(R.id.tab_photos);
        LinearLayout tabTools = activity.findViewById(R.id.tab_tools);
        LinearLayout tabMine = activity.findViewById(R.id.tab_mine);
        topTitleText = activity.findViewById(R.id.top_title_text);

        TextView tabMainText = activity.findViewById(R.id.tab_main_text);
        TextView tabPhotosText = activity.findViewById(R.id.tab_photos_text);
        TextView tabToolsText = activity.findViewById(R.id.tab_tools_text);
        TextView tabMineText = activity.findViewById(R.id.tab_mine_text);

        // Item views come from the host and can be replaced later through refreshItemLayouts.
        itemLayouts = host.getTitleViews();

        tabLayouts = new LinearLayout[]{tabMain, tabPhotos, tabTools, tabMine};
        tabTexts = new TextView[]{tabMainText, tabPhotosText, tabToolsText, tabMineText};
        // Click mode relies on view click listeners for the tabs and host titles, since the
        // focus-moving gestures were not registered.
        if(PluginChecker.isClickMode()) {
            tabMain.setOnClickListener(v -> selectTab(0));
            tabPhotos.setOnClickListener(v -> selectTab(1));
            tabTools.setOnClickListener(v -> selectTab(2));
            tabMine.setOnClickListener(v -> selectTab(3));
            host.bindTitleClick();
        }

        // Focus starts on the tab of the current list mode, and modeChanged false keeps the first
        // draw silent.
        currentTab = host.getListMode();
        switchPage(currentTab, false);
    }

    public void setTabsEnabled(boolean enabled) {
        if (tabLayouts == null) {
            return;
        }
        for (LinearLayout tabLayout : tabLayouts) {
            tabLayout.setEnabled(!enabled);
            tabLayout.setAlpha(enabled ? 0.45f : 1f);
        }
        if (itemLayouts != null) {
            for (int i = 0; i < itemLayouts.length; i++) {
                boolean itemEnabled = !enabled || i == 3 || i == 4 || i == 5;
                itemLayouts[i].setEnabled(itemEnabled);
                itemLayouts[i].setAlpha(itemEnabled ? 1f : 0.45f);
            }
        }
    }

    /**
     * Down and up move focus through the same ring as gestures 2 and 1.
     */
    public boolean handleKeyDown(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Consumed here and confirmed on release, once per press even when held.
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                moveFocus(true);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                moveFocus(false);
                return true;
            default:
                return false;
        }
    }

    public void unbindSpeakService() {
        // Unbinds only when binding was attempted, which needs TTS allowed and a connection
        // created.
        if(!Fusion.forbiddenTTS() && speakConnection != null) {
            host.getActivity().unbindService(speakConnection);
        }
    }

    /**
     * Star and pound step between tabs through the highlight path, while left and right open the
     * neighbouring activity directly. Delete acts like a right swipe.
     */
    public boolean handleKeyUp(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                confirmSelection();
                return true;
            case KeyEvent.KEYCODE_STAR:
                stepTab(false);
                return true;
            case KeyEvent.KEYCODE_POUND:
                stepTab(true);
                return true;
            case KeyEvent.KEYCODE_DEL:
                host.onSwipeRight();
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                openAdjacentTab(false);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                openAdjacentTab(true);
                return true;
            default:
                return false;
        }
    }

    /**
     * Backing out of a nested list level, or out of OCR multi-select, takes priority over exiting.
     * Otherwise two presses within 2000 ms exit. Example: a press at t speaks a prompt, and a
     * second at t+1500 exits, but at t+2500 it prompts again and restarts the window.
     */
    public void onBackPressed() {
        Activity activity = host.getActivity();
        if(activity instanceof CommonListActivity) {
            CommonListActivity mCommonListActivity = (CommonListActivity)activity;
            if(mCommonListActivity.mCurrentLevel != 1) {
                mCommonListActivity.back();
                return;
            }else{
                CommonListFragment page = mCommonListActivity.getCurrentLevel().getCurrentPage();
                if (page instanceof OcrListFragment && ((OcrListFragment) page).isMultiMode()) {
                    ((OcrListFragment) page).toggleMultiMode();
                    return;
                }
            }
        }
        if(lastBackTime == 0 || System.currentTimeMillis() - lastBackTime > 2000) {
            lastBackTime = System.currentTimeMillis();
            Fusion.syncForceTTS("再次返回退出应用");
        } else {
            DMRMBApplication.getInstance().exitApp();
        }
    }

    /**
     * Resyncs focus to the host's list mode, for example after the mode changed elsewhere, and
     * redraws without sound.
     */
    public void refreshCurrentTab() {
        currentTab = host.getListMode();
        switchPage(currentTab, false);
    }

    /**
     * Hit tests and the focus ring read this array, so they see new item views only after this
     * call.
     */
    public void refreshItemLayouts() {
        itemLayouts = host.getTitleViews();
    }

    public void checkSpeakAppInstalled() {
        // Only a non-standalone build checks this. A missing package raises NameNotFoundException,
        // which leaves the flag false and marks the speech app as missing.
        if(!PluginChecker.isStandalone()) {
            boolean speakInstalled = false;
            PackageManager packageManager = host.getActivity().getPackageManager();
            try {
                packageManager.getPackageInfo("com.elvator.phoneapp", PackageManager.GET_META_DATA);
                speakInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
            PluginChecker.getInstance().setSpeakAppMissing(!speakInstalled);
        }
    }
}
