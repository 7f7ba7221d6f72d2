/*
 * Runs one picture or video description conversation: it picks a recognition engine, sends the
 * media with a prompt or a follow-up question, shows the streamed answers as list rows, and stores
 * the whole exchange as a database record. fillListView builds the screen. For every engine except
 * picture engine 1 it first calls loadUserBalance, whose fee dialogs lead to loadHistory, which
 * either replays a saved record or starts the first request with getPrompt. startRecognize chooses
 * the service, and its callbacks feed appendAnswerText, updateResult and saveResultRecord, which
 * keep the results list, the rows and the stored record in step. currentResult, results, mediaUrl
 * and recordId are shared state that these callbacks change.
 */
package com.elvator.rmbread.main.facecamera;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.CmdItem;
import com.elvator.common.ListItem;
import com.elvator.push.DataResponse;
import com.elvator.rmbread.R;
import com.elvator.rmbread.main.callback.ResultCallback;
import com.elvator.rmbread.main.db.RecordDatabase;
import com.elvator.rmbread.main.dialog2.LoadingDialog;
import com.elvator.rmbread.main.media.OcrRequestService;
import com.elvator.rmbread.main.recognition.ImageUtils;
import com.elvator.rmbread.main.recognition.RecognitionSession;
import com.elvator.rmbread.ocr.OcrSettings;
import com.elvator.rmbread.ocr.entity.LifeRecognizerResult;
import com.elvator.rmbread.ocr.entity.LifeUser;
import com.elvator.rmbread.ocr.entity.TalkRecognizerRecord;
import com.elvator.rmbread.ocr.entity.User;
import com.elvator.rmbread.ocr.fragment.ContentActionFragment;
import com.elvator.rmbread.ocr.fragment.ImageShowActivity;
import com.elvator.rmbread.ocr.fragment.TextViewFragment;
import com.elvator.rmbread.ocr.helper.Utils;
import com.elvator.rmbread.ocr.posttask.DataResponseIAsyncPostTask;
import com.elvator.rmbread.ocr.posttask.OcrAsyncPostDialog;
import com.elvator.rmbread.video.IjkPlayerActivity;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows use cmdStrId as a role: 0 is the user balance row, 1 view media, 8 engine name, 4 full
 * conversation, 3 ask a follow-up, -2 a question or an answer still without result text, -1 an
 * answer with text, and -3 a failed request that retries when clicked.
 */
public class RecognizeTalkFragment extends CommonListFragment {

    /**
     * Account and balance from the balance request. It stays null for picture engine 1, which
     * never loads it, and becomes a placeholder when the request fails.
     */
    private LifeUser user;
    /**
     * One entry per question and answer, in conversation order. fillListView renders it, the full
     * conversation view joins it, each request receives it as context, and it is serialized into
     * the stored record.
     */
    private final List<LifeRecognizerResult> results = new ArrayList<>();

    /**
     * Local media file, set only by the second constructor. It is read as base64 when no imagePath
     * is present.
     */
    private String localPath;
    /**
     * Media handed to the first constructor: a cloud URL when usesMediaUrl holds, otherwise passed
     * unchanged to the picture services in place of the base64 of localPath.
     */
    private String imagePath;
    private String mediaUrl;//媒体的云端 URL
    private String lastQuestion;// The user's latest question, asked again on retry; null for the system prompt

    /**
     * Database id of the stored conversation. 0 means new, and appendResult replaces it with the
     * inserted id so that later answers update the same record.
     */
    private int recordId;
    /**
     * Set to null at the start of each request, then built by updateResult or handed in by the
     * session, and finally copied into results by saveResultRecord.
     */
    private LifeRecognizerResult currentResult;//当前活动的识别结果

    private final int category;//0图片1视频
    /**
     * Stored with the record when it is inserted.
     */
    private int mediaType = 0;
    /**
     * Only one of the two engine fields matters: category chooses which one the switch statements
     * read.
     */
    private int pictureEngine;//0: Gemini. 1: Vivo蓝心
    private int videoEngine;//0 Gemini  1 千问
    /**
     * Created on the first request and reused afterwards; the first speech text or error of each
     * request dismisses it.
     */
    private LoadingDialog progressDialog;
    /**
     * Read once here. loadUserBalance writes the preference on acceptance but cannot update this
     * final field, so a new fragment is needed before the change shows.
     */
    private final boolean talkTipShown;// 是否已显示过免费次数提示
    /**
     * Day number from Utils.getToday on which the daily fee notice was last accepted; the notice
     * shows again on any other day.
     */
    private final int talkTipDay;
    /**
     * Preference, default true. When false, the conversation lives only in memory.
     */
    private final boolean saveRecord;
    /**
     * Set by startRecognize, so fillListView, which runs on every refresh, starts the first
     * picture engine 1 request only once.
     */
    private boolean hasStarted = false;

    /**
     * The caller supplies the engine, which is stored by category. It must be set before
     * getModelKey runs, because the tip preference keys are built from it; for example, category 1
     * with engine 1 gives the suffix QIANYUN_DESCRIBING_VIDEO.
     */
    public RecognizeTalkFragment(CommonListActivity activity, int recordId, int mediaType, int category, int engine, String imagePath, int duration) {
        super(activity);
        this.recordId = recordId;
        this.mediaType = mediaType;
        this.category = category;
        this.imagePath = imagePath;
        if (category == 0) {
            this.pictureEngine = engine;
        } else {
            this.videoEngine = engine;
        }
        // For video, or for picture engine 0, imagePath is a cloud URL, so it also seeds mediaUrl
        // for the first request.
        if (usesMediaUrl()) {
            this.mediaUrl = imagePath;//视频或Gemini图片识别时传入的是媒体的云端 URL
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mActivity);
        this.talkTipShown = prefs.getBoolean("image_talk_recognition_tip_" + getModelKey(), false);
        this.talkTipDay = prefs.getInt("image_talk_recognition_tip_day_" + getModelKey(), 0);
        this.saveRecord = prefs.getBoolean("save_ocr_recognize_record", true);
        this.duration = duration;
    }


    /**
     * Video length, passed to the video services and stored with the record.
     */
    private final int duration;//视频时长

    /**
     * Engines come from preferences, defaulting to picture engine 1 and video engine 0. mediaUrl
     * starts null and is filled by the service's partial-result callback.
     */
    public RecognizeTalkFragment(CommonListActivity activity, int recordId, int mediaType, int category, String localPath, int duration) {
        super(activity);
        this.recordId = recordId;
        this.mediaType = mediaType;
        this.category = category;
        this.localPath = localPath;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.mActivity);
        this.pictureEngine = prefs.getInt("mode_1_engine", 1);//图片识别引擎 0：Gemini  1：Vivo蓝心
        this.videoEngine = prefs.getInt("mode_2_engine", 0);//视频识别引擎 0：Gemini  1：千问
        this.talkTipShown = prefs.getBoolean("image_talk_recognition_tip_" + getModelKey(), false);
        this.talkTipDay = prefs.getInt("image_talk_recognition_tip_day_" + getModelKey(), 0);
        this.saveRecord = prefs.getBoolean("save_ocr_recognize_record", true);
        this.duration = duration;
    }

    /**
     * Adds a finished answer. A JSON round-trip copy goes into results, so later changes to the
     * passed object do not reach it. Rows are inserted at size-1 so the follow-up row stays last:
     * [..., 继续追问] becomes [..., question, answer, 继续追问].
     */
    private void appendResult(LifeRecognizerResult result) {
        // Refreshes the balance row from the updated user.
        if (user != null) {
            updateDescription(user.getDescription());
        }

        List<ListItem> list = getListModel();
        results.add(Utils.parseObject(JSON.toJSONString(result), LifeRecognizerResult.class));
        if (!Fusion.isEmpty(result.getQuestion())) {
            list.add(list.size() - 1, new CmdItem(-2, result.getItem(), null));
        }
        // An answer without result text gets id -2, which onCmdItemClicked ignores, instead of -1,
        // which opens the text.
        list.add(list.size() - 1, new CmdItem(Fusion.isEmpty(result.getResult()) ? -2 : -1, result.getDescription(), result.getDescription2(), R.drawable.ai));

        // The whole conversation is serialized again each time, so the stored record holds every
        // exchange, not just the newest.
        List<TalkRecognizerRecord> records = new ArrayList<TalkRecognizerRecord>();
        for (LifeRecognizerResult r : results) {
            records.add(new TalkRecognizerRecord(r));
        }

        if (saveRecord) {
            // A known record is overwritten in place. A new one is inserted with the media URL or
            // the base64 of the local file, and the returned id is kept. The stored type is 2 for
            // category 0 and 1 for category 1.
            if (recordId > 0) {
                RecordDatabase.getInstance().updateRecord(recordId, JSON.toJSONString(records), result.getDescription());
            } else {
                String ref = usesMediaUrl() ? mediaUrl : ImageUtils.fileToBase64(localPath);
                this.recordId = RecordDatabase.getInstance().insertRecord(this.mediaType, category != 1 ? 2 : 1, category == 0 ? pictureEngine : videoEngine, result.getDescription(), JSON.toJSONString(records), ref, duration);
            }
        }
        refreshModel();
    }

    /**
     * Starts one request, where question is either the default prompt (systemCommand true) or the
     * user's text. Every engine's callbacks follow the same chain: speech text goes to
     * appendAnswerText, final text goes to updateResult and then saveResultRecord, and an error
     * adds a retry row.
     */
    private void startRecognize(String question, boolean systemCommand) {
        // Set before the media check, so fillListView does not try again even when there is no
        // media.
        hasStarted = true;
        // Kept here, as a failed question never reaches results.
        lastQuestion = systemCommand ? null : question;
        // With neither a local file nor passed media there is nothing to send, so the user hears a
        // notice and no dialog appears.
        if (Fusion.isEmpty(localPath) && Fusion.isEmpty(imagePath)) {
            Utils.speakDefault("没有获取到" + (category == 0 ? "图片" : "视频") + "！");
            return;
        }

        // Clearing currentResult makes updateResult create a fresh result for this request, and
        // the shared session is reset before it is resumed.
        this.currentResult = null;
        RecognitionSession.getInstance().reset();
        RecognitionSession.getInstance().resume();

        if (progressDialog == null) {
            progressDialog = LoadingDialog.showDialog(mActivity, "正在识别", false, false);
        }
        // category decides which engine field chooses the service.
        switch (category == 0 ? pictureEngine : videoEngine) {
            case 0: {
                progressDialog.show();
                // Engine 0 serves both categories; the first argument is true for video. results
                // goes along as earlier context.
                OcrRequestService.describeWithGemini(category == 1, question, localPath, mediaUrl, duration, results, new ResultCallback() {
                    @Override
                    public void onProgress(int balance) {
                        // Each reported balance counts as one use today; the count is raised
                        // locally rather than read again.
                        user.setBalance(balance);
                        user.setTodayCount(user.getTodayCount() + 1);
                    }

                    @Override
                    public void onPartialResult(String content) {
                        // The service reports a media URL here; keeping it in mediaUrl lets later
                        // requests in this fragment pass it back to the service.
                        mediaUrl = content;
                    }

                    @Override
                    public void onFinalResult(String content) {
                        updateResult(content, systemCommand, question);
                        saveResultRecord();
                    }

                    @Override
                    public void onSpeechText(String result) {
                        // The first streamed text ends the waiting state.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        appendAnswerText(result, systemCommand, question);
                    }

                    @Override
                    public void onError(String error) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        appendError(error);
                    }
                }, null);
                break;
            }
            case 1: {
                // Engine 1 serves video with describeWithQianyun. For pictures it goes on to
                // streamRecognize below.
                if (category == 1) {
                    progressDialog.show();
                    OcrRequestService.describeWithQianyun(true, question, localPath, mediaUrl, duration, results, new ResultCallback() {
                        @Override
                        public void onProgress(int balance) {
                            user.setBalance(balance);
                            user.setTodayCount(user.getTodayCount() + 1);
                        }

                        @Override
                        public void onPartialResult(String content) {
                            mediaUrl = content;
                        }

                        @Override
                        public void onFinalResult(String content) {
                            updateResult(content, systemCommand, question);
                            saveResultRecord();
                        }

                        @Override
                        public void onSpeechText(String result) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            appendAnswerText(result, systemCommand, question);
                        }

                        @Override
                        public void onError(String error) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            appendError(error);
                        }
                    });
                    break;
                }

                // A passed imagePath is used unchanged; otherwise the local file is encoded as
                // base64 on every request.
                String imageBase64 = Fusion.isEmpty(imagePath) ? ImageUtils.fileToBase64(localPath) : imagePath;
                progressDialog.show();
                OcrRequestService.streamRecognize(imageBase64, results, question, new ResultCallback() {
                    @Override
                    public void onProgress(int balance) {
                        user.setBalance(balance);
                        user.setTodayCount(user.getTodayCount() + 1);
                    }

                    // Picture requests on this path send the image inline each time, so there is
                    // no URL to keep.
                    @Override
                    public void onPartialResult(String content) {

                    }

                    @Override
                    public void onFinalResult(String content) {
                        updateResult(content, systemCommand, question);
                        saveResultRecord();
                    }

                    @Override
                    public void onSpeechText(String result) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        appendAnswerText(result, systemCommand, question);
                    }

                    @Override
                    public void onError(String error) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        appendError(error);
                    }
                });
                break;
            }
            case 2: {
                // Picture engine 2 returns a whole JSON answer through onSpeechText, so its
                // progress and final-result callbacks are left empty.
                String imageBase64 = Fusion.isEmpty(imagePath) ? ImageUtils.fileToBase64(localPath) : imagePath;
                progressDialog.show();
                OcrRequestService.describePictureXunfei(imageBase64, question, new ResultCallback() {
                    @Override
                    public void onProgress(int balance) {

                    }

                    @Override
                    public void onPartialResult(String content) {

                    }

                    @Override
                    public void onFinalResult(String content) {

                    }

                    @Override
                    public void onSpeechText(String result) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        // Text that cannot be parsed is announced as a failure, and no row is
                        // added.
                        LifeRecognizerResult answer = Utils.parseObject(result, LifeRecognizerResult.class);
                        if (answer == null) {
                            Utils.speak("识别失败！", false);
                            return;
                        }
                        Utils.speak(answer.getResult(), false);
                        // Only follow-ups carry their question, so the default prompt never
                        // appears as a row.
                        if (!systemCommand) {
                            answer.setQuestion(question);
                        }
                        // This path takes the balance from the answer itself.
                        user.setBalance(answer.getBalance());
                        user.setTodayCount(user.getTodayCount() + 1);
                        appendResult(answer);
                    }

                    @Override
                    public void onError(String error) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        appendError(error);
                    }
                });
                break;
            }
        }


    }

    /**
     * Applies a request's final text; empty text is ignored. The text goes through brand-name
     * replacement, into the session, into currentResult (created here if streaming produced none)
     * and into the last results entry. Then the newest -1 or -2 row, which is the answer just
     * above the follow-up row, gets the new description.
     */
    private void updateResult(String content, boolean systemCommand, String question) {
        if (Fusion.isEmpty(content)) {
            return;
        }
        content = Utils.replaceBrandNames(content);
        RecognitionSession.getInstance().setResultText(content);
        if (this.currentResult == null) {
            this.currentResult = new LifeRecognizerResult();
            if (!systemCommand) {
                this.currentResult.setQuestion(question);
            }
        }
        this.currentResult.setResult(content);
        // The last results entry is taken as this request's answer; saveResultRecord later
        // replaces it with a copy of currentResult.
        if (!results.isEmpty()) {
            results.get(results.size() - 1).setResult(content);
        }

        List<ListItem> list = getListModel();
        // Searching from the end reaches the newest answer before the question row above it, which
        // also has id -2, so break stops at the answer.
        for (int i = list.size() - 1; i >= 0; i--) {
            ListItem item = list.get(i);
            if (item instanceof CmdItem && (((CmdItem) item).cmdStrId == -1 || ((CmdItem) item).cmdStrId == -2)) {
                ((CmdItem) item).cmdStr = this.currentResult.getDescription();
                ((CmdItem) item).cmdDes = this.currentResult.getDescription2();
                refreshModel();
                break;
            }
        }
    }

    /**
     * A new conversation (recordId 0) starts with the engine's default prompt. Otherwise the
     * stored exchanges fill results and the fragment is refreshed. A missing or empty record
     * leaves results empty and starts nothing.
     */
    private void loadHistory() {
        if (recordId == 0) {//新记录
            startRecognize(getPrompt(), true);
            return;
        }

        List<TalkRecognizerRecord> records = RecordDatabase.getInstance().queryContent(recordId);
        if (records == null || records.isEmpty()) {
            return;
        }
        for (TalkRecognizerRecord record : records) {
            results.add(new LifeRecognizerResult(record));
        }
        refreshFragment();
    }

    /**
     * The error row is inserted above the follow-up row; clicking it removes the row and retries
     * lastQuestion.
     */
    private void appendError(String error) {
        List<ListItem> list = getListModel();
        list.add(list.size() - 1, new CmdItem(-3, error + "，点击重试", null, R.drawable.ai));
        refreshModel();
    }

    /**
     * Hands streamed text to the shared session, whose callback says whether this is a new answer
     * or more of the current one. A new answer goes through appendResult. Otherwise rows are
     * edited in place: size-2 is the answer and, for follow-ups, size-3 is its question, because
     * the follow-up row is always last. The text is also copied into the last results entry.
     */
    private void appendAnswerText(String text, boolean systemCommand, String question) {
        RecognitionSession.getInstance().start(text, systemCommand, question, (isNew, result) -> {
            // Updates are dropped while another fragment is in front.
            if (mActivity.getCurrentFragment() != this) {
                return;
            }
            currentResult = result;
            if (isNew) {
                appendResult(result);
            } else {
                List<ListItem> list = getListModel();
                CmdItem item = (CmdItem) list.get(list.size() - 2);
                item.cmdStr = result.getDescription();
                item.cmdDes = result.getDescription2();
                if (!systemCommand) {
                    ((CmdItem) list.get(list.size() - 3)).cmdStr = result.getItem();
                }
                refreshModel();
                if (results.isEmpty()) {
                    return;
                }

                LifeRecognizerResult last = results.get(results.size() - 1);
                if (last == null) {
                    return;
                }
                last.setResult(result.getResult());
            }
        });
    }

    /**
     * Default first prompt by engine. Engine 0 asks for a detailed, objective Chinese description
     * for blind users, worded for a picture or a video. Engine 1 uses the same video wording for
     * video and a short "describe this picture" request for pictures. Any other engine, such as
     * picture engine 2, gets the short request.
     */
    private String getPrompt() {
        switch (category == 0 ? pictureEngine : videoEngine) {
            case 0:
                return category == 0 ? "请你扮演一个口述图像的解说者，尽量详细客观的把图片的内容用中文描述给盲人朋友" : "请你扮演一个口述影像的解说者，尽量详细客观的把此视频的内容用中文描述给盲人朋友";
            case 1:
                return category == 1 ? "请你扮演一个口述影像的解说者，尽量详细客观的把此视频的内容用中文描述给盲人朋友" : "请详细描述一下这张图片里面的内容";
        }
        return "请详细描述一下这张图片里面的内容";
    }

    /**
     * Writes the balance text into the user row (id 0) and stops at the first match.
     */
    private void updateDescription(String description) {
        for (ListItem listItem : getListModel()) {
            if (!(listItem instanceof CmdItem)) {
                continue;
            }
            CmdItem item = (CmdItem) listItem;
            if (item.cmdStrId == 0) {
                item.cmdDes = description;
                refreshModel();
                break;
            }
        }
    }

    /**
     * Service key for the balance request and the tip preference names. Picture engine 1 and
     * unknown engines give an empty string, which makes loadUserBalance skip the balance step. For
     * example, picture engine 2 gives the flag key
     * image_talk_recognition_tip_XF_DESCRIBING_PICTURE.
     */
    private String getModelKey() {
        switch (category) {
            case 0: {
                switch (pictureEngine) {
                    case 0:
                        return "GEMINI_DESCRIBING_PICTURE";
                    case 2:
                        return "XF_DESCRIBING_PICTURE";
                }
                break;
            }
            case 1: {
                switch (videoEngine) {
                    case 0:
                        return "GEMINI_DESCRIBING_VIDEO";
                    case 1:
                        return "QIANYUN_DESCRIBING_VIDEO";
                }
                break;
            }
        }
        return "";
    }

    /**
     * Display name and billing note for the engine row and the fee dialogs. The picture switch
     * always returns, because default covers every other value; an unknown video engine gives
     * null.
     */
    private String getEngineName() {
        switch (category) {
            case 0: {
                switch (pictureEngine) {
                    case 0:
                        return "谷歌Gemini 大模型（按次计费）";
                    default:
                        return "Vivo蓝心大模型（免费）";
                    case 2:
                        return "讯飞星火认知大模型（有限免费）";
                }
            }
            case 1: {
                switch (videoEngine) {
                    case 0:
                        return "谷歌Gemini 大模型（按分钟计费）";
                    case 1:
                        return "通义千问百炼大模型（按次计费）";
                }
                break;
            }
        }
        return null;
    }

    /**
     * Picture engine 1 is the only engine with no login or balance step.
     */
    private boolean isVivoEngine() {
        return category == 0 && pictureEngine == 1;
    }

    /**
     * True for every video engine and for picture engine 0, which work from a cloud URL. It
     * decides which ref is stored and which ImageShowActivity mode is used.
     */
    private boolean usesMediaUrl() {
        return category == 1 || pictureEngine == 0;
    }

    /**
     * Runs after a final result. It replaces the last results entry with a JSON round-trip copy of
     * currentResult, or adds the copy when results is empty, so later changes to currentResult do
     * not alter the list. If saving is on, it then rewrites the stored record. Nothing happens
     * without a current result.
     */
    private void saveResultRecord() {
        if (currentResult == null) {
            return;
        }
        LifeRecognizerResult result = Utils.parseObject(JSON.toJSONString(currentResult), LifeRecognizerResult.class);
        if (result == null) {
            return;
        }
        if (results.isEmpty()) {
            results.add(result);
        } else {
            results.set(results.size() - 1, result);
        }
        if (!saveRecord) {
            return;
        }

        List<TalkRecognizerRecord> records = new ArrayList<TalkRecognizerRecord>();
        for (LifeRecognizerResult lr : results) {
            records.add(new TalkRecognizerRecord(lr));
        }
        RecordDatabase.getInstance().updateRecord(recordId, JSON.toJSONString(records), currentResult.getDescription());
        refreshModel();
    }

    /**
     * With no login token, the login prompt is posted 500 ms later, with going back as its
     * callback. Engines without a model key go straight to loadHistory. Otherwise the balance
     * request runs; on success, at most one fee dialog stands before loadHistory, and declining it
     * closes the activity.
     */
    private void loadUserBalance() {
        User account = OcrSettings.getUser();
        if (Fusion.isEmpty(account.getLastToken())) {
            mActivity.getBaseListView().postDelayed(() -> OcrSettings.promptLogin(this.mActivity, this.mActivity::back), 500);
            return;
        }

        String modelKey = getModelKey();
        if (Fusion.isEmpty(modelKey)) {
            loadHistory();
            return;
        }

        // Sends cloud id, token and model key as form fields.
        OcrAsyncPostDialog dialog = new OcrAsyncPostDialog(this.mActivity, null, "获取点币余额", false);
        dialog.setFormField("cloudId", String.valueOf(account.getCloudId()));
        dialog.setFormField("cloudToken", account.getCloudToken());
        dialog.setFormField("type", modelKey);
        dialog.request("https://api.example:8080/live/ocr/getMyBalance.do", new DataResponseIAsyncPostTask<LifeUser>(mActivity) {
            @Override
            public void onJsonParse(String obj) {
                response = JSON.parseObject(obj, new TypeReference<DataResponse<LifeUser>>() {
                });
            }

            @Override
            public void onComplete() {
                // A response without a user is announced, and the activity closes.
                user = response.getObject();
                if (user == null) {
                    Utils.speakDefault("获取用户信息失败！");
                    mActivity.finish();
                    return;
                }
                refreshFragment();
                // First-use notice: shown only when the account has free uses, and again each time
                // until it is accepted for this model key.
                if (!talkTipShown && user.getFreeCount() > 0) {
                    ConfirmDialog.open(mActivity, getEngineName() + "每日有" + user.getFreeCount() + "次免费次数，超过" + user.getFreeCount() + "次后将会扣除一定的点币，是否继续？", code -> {
                        if (code) {
                            PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean("image_talk_recognition_tip_" + modelKey, true).apply();
                            loadHistory();
                        } else {
                            mActivity.finish();
                        }
                    });
                    return;
                }

                // Daily notice: shown once free uses exist and some were used today, at most once
                // per day. A stored day equal to today skips it.
                if (user.getFreeCount() > 0 && user.getTodayCount() > 0) {
                    int day = Utils.getToday();
                    if (day != talkTipDay) {
                        ConfirmDialog.open(mActivity, getEngineName()+"每日有" + user.getFreeCount() + "次免费次数，今日已使用 " + user.getTodayCount() + "次，继续使用将会扣除点币，是否继续？", code -> {
                            if (code) {
                                PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putInt("image_talk_recognition_tip_day_" + modelKey, day).apply();
                                loadHistory();
                            } else {
                                mActivity.finish();
                            }
                        });
                        return;
                    }
                }

                loadHistory();
            }

            @Override
            public boolean onFail() {
                // A placeholder user lets fillListView stop requesting and draw the rows; this
                // path does not call loadHistory itself.
                user = new LifeUser();
                user.setNickname("未知用户");
                refreshFragment();
                return super.onFail();
            }
        });
    }

    @Override
    public void fillListView(List<ListItem> list) {
        if (isVivoEngine()) {
            //蓝心大模型无需获取用户信息
            if (recordId == 0 && !hasStarted) {
                startRecognize(getPrompt(), true);
            } else if (Fusion.isEmpty(results)) {
                List<TalkRecognizerRecord> records = RecordDatabase.getInstance().queryContent(recordId);
                if (records != null && !records.isEmpty()) {
                    for (TalkRecognizerRecord record : records) {
                        results.add(new LifeRecognizerResult(record));
                    }
                }
            }

            list.add(new CmdItem(1, category == 0 ? "查看图片" : "查看视频"));
            list.add(new CmdItem(8, "识别引擎", getEngineName()));
            list.add(new CmdItem(4, "完整对话"));

            for (LifeRecognizerResult result : results) {
                if (!Fusion.isEmpty(result.getQuestion())) {
                    list.add(new CmdItem(-2, result.getItem()));
                }
                list.add(new CmdItem(Fusion.isEmpty(result.getResult()) ? -2 : -1, result.getDescription(), result.getDescription2(), R.drawable.ai));
            }

            list.add(new CmdItem(3, "继续追问"));
            return;
        }

        // Until the user is known, the balance load starts and no rows are added.
        if (user == null) {//第一次先获取用户信息，然后再显示列表
            loadUserBalance();
            return;
        }

        list.add(new CmdItem(0, user.getItem(), user.getDescription()));
        list.add(new CmdItem(1, category == 0 ? "查看图片" : "查看视频"));
        list.add(new CmdItem(8, "识别引擎", getEngineName()));
        list.add(new CmdItem(4, "完整对话"));

        for (LifeRecognizerResult result : results) {
            if (!Fusion.isEmpty(result.getQuestion())) {
                list.add(new CmdItem(-2, result.getItem()));
            }
            list.add(new CmdItem(Fusion.isEmpty(result.getResult()) ? -2 : -1, result.getDescription(), result.getDescription2(), R.drawable.ai));
        }

        list.add(new CmdItem(3, "继续追问"));
    }

    @Override
    public String getPromptText() {
        return category == 0 ? "图像识别描述界面" : "视频理解描述界面";
    }

    @Override
    public boolean isBackConfirm() {
        // Every back attempt closes the session and speaks a stop notice before the base class
        // decides.
        RecognitionSession.getInstance().close();
        Utils.forceSpeak("停止对话", true);
        return super.isBackConfirm();
    }

    @Override
    public void onCmdItemClicked(CmdItem item) {
        switch (item.cmdStrId) {
            case 0: {
                //用户
                break;
            }
            case 1: {
                if (Fusion.isEmpty(localPath) && Fusion.isEmpty(imagePath)) {
                    Utils.speakDefault("没有获取到" + (category == 0 ? "图片" : "视频") + "！");
                    return;
                }
                // A passed picture opens in mode 0 when usesMediaUrl holds, otherwise mode 2; a
                // local file opens in mode 1. Videos play only from a local file; a passed video
                // does nothing here.
                if (category == 0) {
                    if (!Fusion.isEmpty(imagePath)) {
                        ImageShowActivity.launch(mActivity, imagePath, usesMediaUrl() ? 0 : 2);
                    } else {
                        ImageShowActivity.launch(mActivity, localPath, 1);
                    }
                } else {
                    if (!Fusion.isEmpty(imagePath)) {
                        return;
                    }
                    List<File> files = new ArrayList<>();
                    files.add(new File(localPath));
                    IjkPlayerActivity.startPlaylist(mActivity, files, 0);
                }
                break;
            }
            case 3: {
                // Submitted text starts a follow-up request, not a default prompt.
                InputDialog.openInput(mActivity, "请输入问题,右划开始识别", null, null, 1, InputDialog.DefaultValidator, 0, 4, text -> startRecognize(text, false));
                break;
            }
            case 4: {
                if (Fusion.isEmpty(results)) {
                    Utils.speakDefault("完整对话为空！");
                    return;
                }
                // Each exchange becomes: question, newline, description, blank line.
                StringBuilder builder = new StringBuilder();
                for (LifeRecognizerResult r : results) {
                    if (!Fusion.isEmpty(r.getQuestion())) {
                        builder.append(r.getItem());
                        builder.append("\n");
                    }
                    builder.append(r.getDescription());
                    builder.append("\n\n");
                }
                mActivity.enter(new TextViewFragment(mActivity, builder.toString()));
                break;
            }
            case -1: {
                String text = item.cmdStr;
                if (Fusion.isEmpty(text)) {
                    Utils.speakDefault("没有识别结果！");
                    return;
                }
                // A fixed speaker prefix is removed before the text is shown.
                mActivity.enter(new TextViewFragment(mActivity, text.replace("小明:", "")));
                break;
            }
            case -3: {//失败，重试
                // The error row is removed first, so the retry's rows appear where it stood. An
                // empty lastQuestion means the failed request was the default prompt, which is
                // rebuilt from getPrompt.
                getListModel().remove(item);
                refreshModel();

                String question = lastQuestion;
                if (Fusion.isEmpty(question)) {
                    startRecognize(getPrompt(), true);
                } else {
                    startRecognize(question, false);
                }
                break;
            }
        }
    }

    /**
     * A right swipe on an answer opens its menu: view, copy or share the description.
     */
    @Override
    public void onRightFling() {
        // Only answer rows with text (-1) open the action fragment, with the same prefix removed.
        ListItem item = mActivity.mListView.getSelectedListItem();
        if (item instanceof CmdItem && ((CmdItem) item).cmdStrId == -1) {
            mActivity.enter(new ContentActionFragment(mActivity, ((CmdItem) item).cmdStr.replace("小明:", "")));
        }
    }

    @Override
    public void onDataItemClicked(ListItem item) {
        // Items are treated as LifeRecognizerResult; empty result text is announced instead of
        // opened.
        LifeRecognizerResult result = (LifeRecognizerResult) item;
        if (result == null) {
            return;
        }
        String text = result.getResult();
        if (Fusion.isEmpty(text)) {
            Utils.speakDefault("没有识别到结果！");
            return;
        }
        mActivity.enter(new TextViewFragment(mActivity, text));
    }
}
