/*
 * Builds the voice-prompted "more" settings list for the face-camera screens, with a different set
 * of rows for each value of the stored MAIN_MODE (0, 1 or 2). Settings are read once from the
 * default SharedPreferences into fields when the fragment is constructed. Each click handler then
 * flips or replaces a field, writes it back under the same key, rewrites the clicked row's
 * description, and posts a MoreEvent on RxBus so other listeners can react. Engine and mode
 * choices open nested CommonListFragment menus whose handlers run later, when the user picks an
 * entry. The interval row instead round-trips through SelectorWidget and onActivityResult.
 */
package com.elvator.rmbread.main.facecamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.common.SelectorWidget;
import com.elvator.rmbread.R;
import com.elvator.rmbread.face.CameraSettingsFragment;
import com.elvator.rmbread.main.activity.OcrRecordActivity;
import com.elvator.rmbread.main.db.RecordDatabase;
import com.elvator.rmbread.main.rx.RxBus;
import com.elvator.rmbread.main.rx.events.MoreEvent;
import com.elvator.rmbread.ocr.OcrResultProvider;
import com.elvator.rmbread.ocr.enumrate.EngineType;
import com.elvator.rmbread.ocr.enumrate.OcrType;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

@SuppressLint("NonConstantResourceId")
public class OcrSettingsFragment extends CommonListFragment {
    /**
     * Loads every setting up front, whichever mode is active, so each field is ready for whichever
     * rows fillListView shows. Field initializers run before this body, so the declared defaults
     * are always overwritten by the stored values or by the defaults given to getInt and
     * getBoolean here.
     */
    public OcrSettingsFragment(CommonListActivity activity) {
        super(activity);
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        mainMode = prefs.getInt("MAIN_MODE", 0);
        saveRecognizeRecord = prefs.getBoolean("save_ocr_recognize_record", true);
        // Modes 0 and 1 keep separate image-engine choices: mode 1 reads "mode_3_engine" and every
        // other mode reads "mode_1_engine". Both default to 1, which getImageEngineName shows as
        // the Vivo model.
        currentEngine = mainMode == 1 ? prefs.getInt("mode_3_engine", 1) : prefs.getInt("mode_1_engine", 1);
        videoEngine = prefs.getInt("mode_2_engine", 0);
        recognizeMode = prefs.getInt("ocr_recognize_mode", 0);
        saveManualResult = prefs.getBoolean("save_manual_ocr_result", true);
        saveAutoResult = prefs.getBoolean("save_auto_ocr_result", true);
        wordLocPrompt = prefs.getBoolean("word_loc_prompt", true);
        showResultWithSpeak = prefs.getBoolean("show_ocr_result_with_speak", false);
        autoTimeInterval = prefs.getInt("auto_time_interval", 3);
        takePhotoSave = prefs.getInt("take_photo_save", 0);
        // The text engine is stored as an EngineType ordinal and defaults to vivo's. The mode is a
        // CmdItem id from the text-engine submenu, not an index.
        ocrEngine = prefs.getInt("ocr_engine_setting", EngineType.vivo.ordinal());
        ocrEngineMode = prefs.getInt("ocr_engine_mode_setting", 0);
    }

    private boolean saveRecognizeRecord = false;
    private int currentEngine = 0;
    private int videoEngine = 0;
    private int recognizeMode = 0;
    private boolean saveManualResult = true;
    private boolean saveAutoResult = true;
    private boolean wordLocPrompt = true;
    private int autoTimeInterval = 3;
    private boolean showResultWithSpeak = false;
    private int takePhotoSave = 0;
    private int ocrEngine = 0;
    private int ocrEngineMode = 0;
    /**
     * Shared by the constructor and every click handler, which use it as the single place where
     * settings are persisted.
     */
    private final SharedPreferences prefs;
    /**
     * Fixed for the life of the fragment. A mode change elsewhere is only seen by a newly built
     * instance.
     */
    private final int mainMode;

    /**
     * Maps the image-engine id (0–2) to its display label. Any other value, such as 5, falls back
     * to the label for 1, the same engine the constructor uses by default.
     */
    public static String getImageEngineName(int engine) {
        switch (engine) {
            case 0:
                return "谷歌Gemini 大模型（按次计费）";
            case 1:
                return "Vivo蓝心大模型（免费）";
            case 2:
                return "讯飞星火认知大模型（有限免费）";
            default:
                return "Vivo蓝心大模型（免费）";
        }
    }

    /**
     * ocrEngine must be a valid EngineType ordinal, or indexing values() throws. Local and vivo
     * have no sub-mode, so only their own description is returned. Other engines append the
     * OcrType found by the stored mode id, joined by a full-width comma.
     */
    public static String getEngineDescription(int ocrEngine, int ocrEngineMode) {
        EngineType engineType = EngineType.values()[ocrEngine];
        if (engineType == EngineType.local || engineType == EngineType.vivo) {
            return engineType.getDescription();
        }
        return engineType.getDescription() + "，" + OcrType.findOcrTypeByCmdId(ocrEngineMode).getDescription();
    }

    /**
     * Pushes a three-entry picker whose CmdItem ids 0–2 are the same ids getImageEngineName
     * understands. On a pick it confirms by speech, hands the raw id to the caller's handler, and
     * pops itself off the stack.
     */
    public static void showImageEngineMenu(CommonListActivity activity, RefreshRequestHandler refreshRequestHandler) {
        activity.enter(new CommonListFragment(activity) {
            @Override
            public void fillListView(List<ListItem> list) {
                list.add(new CmdItem(0, "谷歌Gemini 大模型（按次计费）"));
                list.add(new CmdItem(1, "Vivo蓝心大模型（免费）"));
                list.add(new CmdItem(2, "讯飞星火认知大模型（有限免费）"));
            }

            @Override
            public String getPromptText() {
                return "图像识别引擎选择界面";
            }

            @Override
            public void onCmdItemClicked(CmdItem item) {
                Utils.forceSpeak("设置成功", true);
                refreshRequestHandler.onRefreshRequest(item.cmdStrId);
                mActivity.back();
            }
        });
    }

    /**
     * Two-level picker for the text engine. Ids 0, 3 and 2 map to baidu, vivo and local; the order
     * of entries differs from the order of ids. Engines without sub-modes finish at once. Baidu
     * opens a second list of recognition modes.
     */
    public static void showTextEngineMenu(CommonListActivity activity, RefreshRequestHandler engineHandler, RefreshRequestHandler modeHandler) {
        activity.enter(new CommonListFragment(activity) {
            @Override
            public void fillListView(List<ListItem> list) {
                list.add(new CmdItem(0, EngineType.baidu.getDescription()));
                list.add(new CmdItem(3, EngineType.vivo.getDescription()));
                list.add(new CmdItem(2, EngineType.local.getDescription()));
            }

            @Override
            public String getPromptText() {
                return "文字识别引擎选择界面";
            }

            @Override
            public void onCmdItemClicked(CmdItem item) {
                // Any id other than 0 or 1 lands on local here. The check below then re-maps 3 to
                // vivo, so the final engine depends on both steps.
                EngineType engineType = (item.cmdStrId == 0) ? EngineType.baidu : (
                        (item.cmdStrId == 1) ? EngineType.tengxun : EngineType.local);
                if (item.cmdStrId == 3) {
                    engineType = EngineType.vivo;
                }
                // Local and vivo need no mode, so only engineHandler is called. ocrEngineMode
                // keeps its old value, which getEngineDescription ignores for these two engines.
                if (engineType == EngineType.local || engineType == EngineType.vivo) {
                    Utils.forceSpeak("设置成功", true);
                    engineHandler.onRefreshRequest(engineType);
                    mActivity.back();
                    return;
                }
                // Popping the engine list before entering the mode list means the mode list
                // replaces it. Going back from the mode list therefore returns straight to the
                // settings screen.
                mActivity.back();
                // A copy that is never reassigned, so the anonymous mode-list class below can
                // capture it.
                EngineType finalEngineType = engineType;
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<ListItem> list) {
                        // Baidu modes come from two parallel arrays indexed together. Each row's
                        // id is a string resource id, which becomes the stored ocrEngineMode and
                        // is later resolved through OcrType.findOcrTypeByCmdId.
                        if (finalEngineType == EngineType.baidu) {
                            for (int i = 0; i < ocrTypeNames.length; i++) {
                                list.add(new CmdItem(ocrTypeNames[i], mActivity.getString(ocrTypeNames[i]),
                                        ocrTypeDescriptions[i]));
                            }
                        } else {
                            // The other branch builds rows from the string ids alone, with no
                            // description.
                            for (int tengxunOcrTypeName : tengxunOcrTypeNames) {
                                list.add(new CmdItem(tengxunOcrTypeName, mActivity.getString(tengxunOcrTypeName), null));
                            }
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "具体模式选择界面";
                    }

                    @Override
                    public void onCmdItemClicked(CmdItem item) {
                        // modeHandler must run before engineHandler. The engine handler builds the
                        // row text from ocrEngineMode, so reversing the calls would show the
                        // previous mode's description.
                        modeHandler.onRefreshRequest(item.cmdStrId);
                        Utils.forceSpeak("设置成功", true);
                        engineHandler.onRefreshRequest(finalEngineType);
                        mActivity.back();
                    }
                });
            }
        });
    }

    /**
     * String resource ids used both as labels and as the mode ids stored for the branch that is
     * not baidu.
     */
    private static final int[] tengxunOcrTypeNames = new int[]{
            R.string.tengxun_ocr_general_basic, R.string.tengxun_ocr_general_accurate,
            R.string.tengxun_ocr_general_efficient, R.string.tengxun_ocr_general_fast,
            R.string.tengxun_ocr_general_handwriting, R.string.tengxun_ocr_general_qrcode,
            R.string.tengxun_ocr_general_bus_invoice, R.string.tengxun_ocr_general_taxi_invoice,
            R.string.tengxun_ocr_general_train_ticket, R.string.tengxun_ocr_general_vat_invoice,
            R.string.tengxun_ocr_general_driver_license, R.string.tengxun_ocr_general_license_plate,
            R.string.tengxun_ocr_general_estate_cert, R.string.tengxun_ocr_general_vehicle_license,
            R.string.tengxun_ocr_general_vehicle_regcert, R.string.tengxun_ocr_general_bank_card,
            R.string.tengxun_ocr_general_biz_license, R.string.tengxun_ocr_general_business_card,
            R.string.tengxun_ocr_general_enterprise_license, R.string.tengxun_ocr_general_id_card,
            R.string.tengxun_ocr_general_passport, R.string.tengxun_ocr_general_mltd_passport,
            R.string.tengxun_ocr_general_permit, R.string.tengxun_ocr_general_prop_owner_cert,
            R.string.tengxun_ocr_general_residence_booklet
    };
    /**
     * Must stay the same length and order as ocrTypeDescriptions (16 entries each), because
     * fillListView reads both with one index. A shorter description array would throw.
     */
    private static final int[] ocrTypeNames = new int[]{
            R.string.general_word_ocr, R.string.precision_word_ocr, R.string.network_photo_ocr,
            R.string.identity_ocr, R.string.bank_card_ocr, R.string.driving_card_ocr,
            R.string.vehicle_card_ocr, R.string.license_plate_card_ocr, R.string.receipt_ocr,
            R.string.qrcode_ocr, R.string.handwriting_ocr, R.string.passport_ocr,
            R.string.vat_invoice_ocr, R.string.numbers_ocr, R.string.train_ticket_ocr,
            R.string.taxi_receipt_ocr
    };

    /**
     * The description at index i belongs to the name at index i in ocrTypeNames, for example index
     * 3, the ID-card mode.
     */
    private static final String[] ocrTypeDescriptions = new String[]{
            "可识别出所拍摄或图库中照片上的文字内容。",
            "高精度版通用文字识别。\n注：此功能尚在测试中，识别率比普通模式高",
            "升级版文字识别，可识别复杂环境下文字主体内容",
            "可识别身份证正反面的文字信息",
            "可识别银行卡卡号并返回所属银行卡及卡片性质信息",
            "可识别驾驶证的相关信息",
            "可识别行驶证的相关信息",
            "可识别车牌的颜色和号码",
            "针对票据字体做了专项优化的通用文字识别版本，支持对医疗票据、银行兑票、购物小票等各类票据的票面内容进行识别，并按行返回结果",
            "对图片中的二维码、条形码进行检测和识别，返回存储的文字信息",
            "支持对图片中的手写中文、手写数字进行检测和识别，针对不规则的手写字体进行专项优化",
            "支持对中国大陆护照个人资料页所有10个字段进行结构化识别，包括国家码、护照号、姓名、姓名拼音、性别、出生地点、出生日期、签发地点、签发日期、有效期",
            "支持对增值税普票、专票、电子发票、卷票的所有关键字段进行结构化识别，包括发票基本信息、销售方及购买方信息、商品信息、价税信息等",
            "对图片中的数字进行提取和识别，自动过滤非数字内容，仅返回数字内容",
            "支持对红、蓝火车票的8个关键字段进行结构化识别，包括车票号码、始发站、目的站、车次、日期、票价、席别、姓名",
            "支持识别全国各大城市出租车票的6个关键字段，包括发票号码、代码、车号、日期、时间、金额"
    };

    /**
     * Offers recognition modes 0 (smart auto), 1 (timed auto) and -1 (photo), the same values
     * getRecognizeModeName decodes. Unlike the engine pickers it does not speak a confirmation,
     * because the caller's handler announces the new mode itself.
     */
    private void showRecognizeModeMenu(RefreshRequestHandler handler) {
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<ListItem> list) {
                list.add(new CmdItem(0, "智能自动识别"));
                list.add(new CmdItem(1, "定时自动识别"));
                list.add(new CmdItem(-1, "拍照识别"));
            }

            @Override
            public String getPromptText() {
                return "文字识别模式选择界面";
            }

            @Override
            public void onCmdItemClicked(CmdItem item) {
                handler.onRefreshRequest(item.cmdStrId);
                mActivity.back();
            }
        });
    }

    /**
     * Ids 0 and 1 have their own labels. Any other id is shown with the label for 0, the same
     * engine the constructor reads by default for "mode_2_engine".
     */
    public static String getVideoEngineName(int engine) {
        switch (engine) {
            case 0:
                return "谷歌Gemini 大模型（按分钟计费）";
            case 1:
                return "通义千问百炼大模型（按次计费）";
            default:
                return "谷歌Gemini 大模型（按分钟计费）";
        }
    }

    /**
     * Both entries carry a description of the size and length limits. The picked id (0 or 1) goes
     * to the handler, which stores it as "mode_2_engine".
     */
    public static void showVideoEngineMenu(CommonListActivity activity, RefreshRequestHandler refreshRequestHandler) {
        activity.enter(new CommonListFragment(activity) {
            @Override
            public void fillListView(List<ListItem> list) {
                list.add(new CmdItem(0, "谷歌Gemini 大模型（按分钟计费）", "支持最大150mb，5分钟的视频，识别内容更详细，但是耗时可能比较长"));
                list.add(new CmdItem(1, "通义千问百炼大模型（按次计费）", "支持最大150mb，40秒的视频，识别内容更简洁，耗时较短"));
            }

            @Override
            public String getPromptText() {
                return "视频理解引擎选择界面";
            }

            @Override
            public void onCmdItemClicked(CmdItem item) {
                Utils.forceSpeak("设置成功", true);
                refreshRequestHandler.onRefreshRequest(item.cmdStrId);
                mActivity.back();
            }
        });
    }

    /**
     * Unknown values fall back to the label for 0, matching the stored default for
     * "ocr_recognize_mode".
     */
    public static String getRecognizeModeName(int recognizeMode) {
        switch (recognizeMode) {
            case 1:
                return "定时自动识别";
            case 0:
                return "智能自动识别";
            case -1:
                return "拍照识别";
            default:
                return "智能自动识别";
        }
    }

    /**
     * Decodes the three photo-save states that the take_photo_save click cycles through. Any value
     * outside 0–2 falls through to the label for 0.
     */
    private String getTakePhotoSaveName() {
        switch (takePhotoSave) {
            case 0:
                return "仅识别";
            case 1:
                return "仅保存图片";
            case 2:
                return "保存同时识别";
        }
        return "仅识别";
    }

    /**
     * Rows depend on mainMode. Modes 0 and 1 share the gallery, record, save-record and camera
     * rows. Mode 0 then adds both an image-engine row and a video-engine row. Mode 1 adds a single
     * engine row under the same ocr_setting_engine id, so one click handler serves both modes.
     * Mode 2 lists the text-recognition options. Any other mode leaves the list empty.
     */
    @Override
    public void fillListView(List<ListItem> list) {
        CmdItem engineItem;
        switch (mainMode) {
            case 0:
            case 1:
                // Both labels share the all_photo id, so the click handler treats them alike and
                // passes mainMode on to PhotoSelectFragment.
                list.add(mainMode == 0 ? new CmdItem(R.string.all_photo, "图库图像识别") : new CmdItem(R.string.all_photo, "图库图片识别"));
                list.add(new CmdItem(R.string.check_record, "查看识别记录", "查看当前模式下的识别记录"));
                list.add(new CmdItem(R.string.save_ocr_recognize_record, this.mActivity.getString(R.string.save_ocr_recognize_record), saveRecognizeRecord ? "已开启" : "已关闭"));
                list.add(new CmdItem(R.string.face_setting, this.mActivity.getString(R.string.face_setting)));
                // engineItem is always set in one of the two branches below and appended last, so
                // the engine row ends the list in both modes.
                if (mainMode == 1) {
                    engineItem = new CmdItem(R.string.ocr_setting_engine, "场景问答引擎设置", getImageEngineName(currentEngine));
                } else {
                    list.add(new CmdItem(R.string.ocr_setting_engine, "图像识别引擎设置", getImageEngineName(currentEngine)));
                    engineItem = new CmdItem(R.string.video_ocr_setting_engine, "视频理解引擎设置", getVideoEngineName(videoEngine));
                }
                list.add(engineItem);
                break;
            case 2:
                list.add(new CmdItem(R.string.all_photo, "图库文字识别"));
                list.add(new CmdItem(R.string.check_record, "查看识别记录", "查看当前模式下的识别记录"));
                list.add(new CmdItem(R.string.save_manual_ocr_result, this.mActivity.getString(R.string.save_manual_ocr_result), saveManualResult ? "已开启" : "已关闭"));
                list.add(new CmdItem(R.string.save_auto_ocr_result, this.mActivity.getString(R.string.save_auto_ocr_result), saveAutoResult ? "已开启" : "已关闭"));
                list.add(new CmdItem(R.string.ocr_tips_react, this.mActivity.getString(R.string.ocr_tips_react), wordLocPrompt ? "已开启" : "已关闭"));
                // Shows the stored seconds, for example "3秒" for the default of 3. The value can
                // only be changed through the selector launched on click.
                list.add(new CmdItem(R.string.auto_time_interval, "自动识别间隔", autoTimeInterval + "秒"));
                list.add(new CmdItem(R.string.show_ocr_result_with_speak, "手动识别结果输出模式", showResultWithSpeak ? "语音播报" : "屏幕显示"));
                list.add(new CmdItem(R.string.take_photo_save, "拍照识别保存模式", getTakePhotoSaveName()));
                list.add(new CmdItem(R.string.ocr_setting_engine, "文字识别引擎设置", getEngineDescription(ocrEngine, ocrEngineMode)));
                break;
        }
    }

    /**
     * Returns the spoken title of the screen for the current mode, with a generic title for any
     * other mode.
     */
    @Override
    public String getPromptText() {
        switch (mainMode) {
            case 0:
                return "实时描述更多操作界面";
            case 1:
                return "场景问答更多操作界面";
            case 2:
                return "文字识别更多操作界面";
        }
        return "更多界面";
    }

    /**
     * Row descriptions for on and off states, reused by every boolean toggle so the rows show the
     * same wording as fillListView.
     */
    private static final String enabled = "已开启";
    private static final String disabled = "已关闭";

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one used when the interval selector is launched. A cancelled
        // selector changes nothing. A missing "SelectResult1" extra falls back to 3 seconds.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                autoTimeInterval = data.getIntExtra("SelectResult1", 3);
                prefs.edit().putInt("auto_time_interval", autoTimeInterval).apply();
                refreshFragment();
                Utils.forceSpeak("设置成功", true);
            }
        }
    }

    /**
     * Cases that change a setting in place return early after updating item.cmdDes and posting a
     * MoreEvent. Cases that open a new screen assign frag and break, which reaches mActivity.enter
     * at the end. A click on an unknown id does nothing.
     */
    @Override
    public void onCmdItemClicked(CmdItem item) {
        final CommonListFragment frag;
        switch (item.cmdStrId) {
            case R.string.face_setting:
                frag = new CameraSettingsFragment(mActivity, false);
                break;
            case R.string.show_ocr_result_with_speak:
                // Each toggle follows the same order: flip the field, persist it, rewrite this
                // row's description, speak the new state, call refreshModel, then broadcast the
                // new value on RxBus.
                showResultWithSpeak = !showResultWithSpeak;
                prefs.edit().putBoolean("show_ocr_result_with_speak", showResultWithSpeak).apply();
                item.cmdDes = (showResultWithSpeak ? "语音播报" : "屏幕显示");
                Fusion.syncTTS(showResultWithSpeak ? "切换为语音播报" : "切换为屏幕显示");
                refreshModel();
                RxBus.getInstance().post(new MoreEvent(R.string.show_ocr_result_with_speak, showResultWithSpeak));
                return;
            case R.string.auto_time_interval:
                // Opens SelectorWidget with one counter ranging from 1 to 30 and starting at the
                // current interval. Its answer arrives in onActivityResult under request code 1.
                Intent intent = new Intent(mActivity, SelectorWidget.class);
                intent.putExtra("Selectors", 1);
                intent.putExtra("StartValue1", 1);
                intent.putExtra("EndValue1", 30);
                intent.putExtra("CurrentValue1", autoTimeInterval);
                intent.putExtra("CounterPrompt1", "请设置自动识别间隔时间，当前为");
                mActivity.startActivityForResult(intent, 1);
                return;
            case R.string.take_photo_save:
                // Cycles the save mode through 0, 1, 2 and back to 0. For example, from 2, (2 + 1)
                // % 3 gives 0, which is shown as recognition only.
                takePhotoSave = (takePhotoSave + 1) % 3;
                prefs.edit().putInt("take_photo_save", takePhotoSave).apply();
                item.cmdDes = getTakePhotoSaveName();
                Fusion.syncTTS("拍照保存模式切换为" + item.cmdDes);
                refreshModel();
                RxBus.getInstance().post(new MoreEvent(R.string.take_photo_save, takePhotoSave));
                return;
            case R.string.save_manual_ocr_result:
                saveManualResult = !saveManualResult;
                prefs.edit().putBoolean("save_manual_ocr_result", saveManualResult).apply();
                item.cmdDes = (saveManualResult ? enabled : disabled);
                Fusion.syncTTS(saveManualResult ? "已开启保存手动识别结果" : "已关闭保存手动识别结果");
                refreshModel();
                RxBus.getInstance().post(new MoreEvent(R.string.save_manual_ocr_result, saveManualResult));
                return;
            case R.string.save_auto_ocr_result:
                saveAutoResult = !saveAutoResult;
                prefs.edit().putBoolean("save_auto_ocr_result", saveAutoResult).apply();
                item.cmdDes = (saveAutoResult ? enabled : disabled);
                Fusion.syncTTS(saveAutoResult ? "已开启保存自动识别结果" : "已关闭保存自动识别结果");
                refreshModel();
                RxBus.getInstance().post(new MoreEvent(R.string.save_auto_ocr_result, saveAutoResult));
                return;
            case R.string.check_record:
                // Text mode checks OcrResultProvider with both false and true and opens the record
                // activity if either is non-empty. The image modes instead ask RecordDatabase
                // whether records exist for the current mainMode.
                if (mainMode == 2) {
                    if (OcrResultProvider.isEmpty(false) && OcrResultProvider.isEmpty(true)) {
                        Fusion.syncTTS("没有任何识别记录");
                    } else {
                        mActivity.startActivity(new Intent(mActivity, OcrRecordActivity.class));
                        return;
                    }
                    return;
                } else if (RecordDatabase.getInstance().hasNoRecords(mainMode)) {
                    Fusion.syncTTS("没有任何识别记录");
                    return;
                } else {
                    // Lists only the records belonging to the current mode, since mainMode is
                    // passed through.
                    frag = new ImageRecordListFragment(mActivity, mainMode);
                    break;
                }
            case R.string.all_photo:
                frag = new PhotoSelectFragment(mActivity, null, mainMode);
                break;
            case R.string.ocr_setting_engine:
                if (mainMode == 0 || mainMode == 1) {
                    // The handler runs only after the user picks in the submenu. It captures item,
                    // so the engine row's description is updated once the choice is made. Mode 1
                    // writes "mode_3_engine" and mode 0 writes "mode_1_engine", matching the keys
                    // the constructor reads.
                    showImageEngineMenu(mActivity, val -> {
                        currentEngine = (int) val;
                        if (mainMode == 1) {
                            prefs.edit().putInt("mode_3_engine", currentEngine).apply();
                        } else {
                            prefs.edit().putInt("mode_1_engine", currentEngine).apply();
                        }

                        item.cmdDes = (getImageEngineName(currentEngine));
                        refreshModel();
                        RxBus.getInstance().post(new MoreEvent(R.string.ocr_setting_engine, currentEngine));
                    });
                } else if (mainMode == 2) {
                    // The first handler stores the EngineType as its ordinal and rebuilds the row
                    // description. The second handler only stores the mode id. It runs before the
                    // first when a baidu mode is picked, so the description already reflects the
                    // new mode.
                    showTextEngineMenu(mActivity, val -> {
                        ocrEngine = ((EngineType) val).ordinal();
                        prefs.edit().putInt("ocr_engine_setting", ocrEngine).apply();
                        item.cmdDes = (getEngineDescription(ocrEngine, ocrEngineMode));
                        refreshModel();
                        RxBus.getInstance().post(new MoreEvent(R.string.ocr_setting_engine, ocrEngine));
                    }, val -> {
                        // The value arrives as an Object and is unboxed. No event is posted for
                        // the mode on its own; listeners learn of it through the engine event that
                        // follows.
                        ocrEngineMode = (int) val;
                        prefs.edit().putInt("ocr_engine_mode_setting", ocrEngineMode).apply();
                    });
                }
                return;
            case R.string.video_ocr_setting_engine:
                // Stores the picked video engine under "mode_2_engine", the key the constructor
                // reads, and refreshes the row label to match.
                showVideoEngineMenu(mActivity, val -> {
                    videoEngine = (int) val;
                    prefs.edit().putInt("mode_2_engine", videoEngine).apply();
                    item.cmdDes = (getVideoEngineName(videoEngine));
                    refreshModel();
                    RxBus.getInstance().post(new MoreEvent(R.string.video_ocr_setting_engine, videoEngine));
                });
                return;
            case R.string.recognize_mode:
                // Announces the new mode by speech here, because showRecognizeModeMenu itself
                // speaks nothing on selection.
                showRecognizeModeMenu(val -> {
                    recognizeMode = (int) val;
                    prefs.edit().putInt("ocr_recognize_mode", recognizeMode).apply();
                    item.cmdDes = (getRecognizeModeName(recognizeMode));
                    Fusion.syncTTS("识别模式已切换为" + item.cmdDes);
                    refreshModel();
                    RxBus.getInstance().post(new MoreEvent(R.string.recognize_mode, recognizeMode));
                });
                return;
            case R.string.ocr_tips_react:
                wordLocPrompt = !wordLocPrompt;
                prefs.edit().putBoolean("word_loc_prompt", wordLocPrompt).apply();
                item.cmdDes = (wordLocPrompt ? enabled : disabled);
                Fusion.syncTTS(wordLocPrompt ? "已开启文字提示区域" : "已关闭文字提示区域");
                refreshModel();
                RxBus.getInstance().post(new MoreEvent(R.string.ocr_tips_react, wordLocPrompt));
                return;
            // Only modes 0 and 1 show this row. Its key, "save_ocr_recognize_record", defaults to
            // true in the constructor even though the field's declared initializer is false.
            case R.string.save_ocr_recognize_record:
                saveRecognizeRecord = !saveRecognizeRecord;
                prefs.edit().putBoolean("save_ocr_recognize_record", saveRecognizeRecord).apply();
                item.cmdDes = (saveRecognizeRecord ? enabled : disabled);
                Fusion.syncTTS(saveRecognizeRecord ? "已开启保存识别记录" : "已关闭保存识别记录");
                refreshModel();
                RxBus.getInstance().post(new MoreEvent(R.string.save_ocr_recognize_record, saveRecognizeRecord));
                return;
            default:
                return;
        }
        // Reached only by cases that set frag and break: the camera settings, the gallery picker,
        // and the image-mode record list.
        mActivity.enter(frag);
    }
}
