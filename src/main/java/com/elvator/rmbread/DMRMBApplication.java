/*
 * Application class that starts the app's shared services and routes spoken output. onCreate first
 * stores the static instance, then sets up OCR helpers, the speech recognizer SDK, activity
 * tracking, face settings migration, the face photo database and voice settings, and finally
 * fetches remote deduction config. The selected InVoiceEngine, read from default preferences and
 * reloaded when its key changes, decides which MessageHelper call each speak method makes. A
 * one-shot Baidu location request caches a readable address for getAddress(). The created
 * activities and the last resumed activity are tracked so exitApp can finish them all.
 */
package com.elvator.rmbread;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.elvator.common.MessageHelper;
import com.elvator.common.SpeakCallback;
import com.elvator.common.VoicePrefix;
import com.elvator.rmbread.face.util.DeviceUtil;
import com.elvator.rmbread.face.util.FacePhotoDbManager;
import com.elvator.rmbread.face.util.FaceSettings;
import com.elvator.rmbread.main.entity.EngineSetting;
import com.elvator.rmbread.main.media.DeductApi;
import com.elvator.rmbread.main.recognition.RecognitionSession;
import com.elvator.rmbread.main.recognition.VivoSpeechRecognizer;
import com.elvator.rmbread.ocr.OcrResultProvider;
import com.elvator.rmbread.ocr.helper.SignatureCrypto;
import com.elvator.support.Fusion;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Also listens to default SharedPreferences so that changing the engine setting takes effect
 * without a restart.
 */
public class DMRMBApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    private String address;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any other setup, so getInstance() returns this object for everything that
        // runs from here on.
        instance = this;

        OcrResultProvider.initHelpers(this);

        VivoSpeechRecognizer.getInstance().initSdk(this);

        registerActivityCallbacks();

        migratePreferences();

        // 初始化人脸照片数据库
        FacePhotoDbManager.getInstance().init(this);

        // Must run before any speak method is called, because it is what first assigns
        // inVoiceEngine.
        initVoice();

        DeductApi.fetchRemoteConfig();
    }

    /**
     * Clears every face setting once when the stored version is below 2 and then records 2; for
     * example a stored version 1 is wiped and becomes 2, while a stored 2 or higher is left
     * untouched.
     */
    private void migratePreferences() {
        int currentVersion = FaceSettings.getSettingsVersion(this);
        if (currentVersion < 2) {
            FaceSettings.getPrefs(this).edit().clear().commit();
            FaceSettings.saveVersion(this, 2);
        }
    }

    /**
     * Null until initVoice runs; a Java switch on a null enum throws NullPointerException, so the
     * speak methods depend on initVoice having run.
     */
    public InVoiceEngine inVoiceEngine;
    /**
     * Refreshed only when the engine is ThirdVoice; with any other engine it keeps whatever value
     * it had before.
     */
    private String thirdTtsName;
    public InVoicePreference inVoicePreference;

    private static DMRMBApplication instance;

    public static DMRMBApplication getInstance() {
        return instance;
    }

    private EngineSetting engineSetting;

    private LocationClient locationClient;
    private Activity currentActivity = null;
    /**
     * Filled in onActivityCreated and emptied in onActivityDestroyed, so it holds the activities
     * that are still alive for exitApp to finish.
     */
    private final List<Activity> activities = new ArrayList<>();

    private boolean firstLocation = true;

    /**
     * Reads the engine from preferences and, for ThirdVoice only, also the third-party TTS name
     * that the ThirdVoice branches pass to MessageHelper.
     */
    private void loadVoiceEngine() {
        inVoiceEngine = inVoicePreference.getInVoiceEngine();
        if (inVoiceEngine == InVoiceEngine.ThirdVoice) {
            thirdTtsName = inVoicePreference.getThirdTtsName();
        }
    }

    public void initVoice() {
        final SharedPreferences mainPref = PreferenceManager.getDefaultSharedPreferences(this);
        inVoicePreference = new InVoicePreference(mainPref);

        // Migrate old boolean prefs (owner_sounds + use_tts) to InVoiceEngine enum
        if (mainPref.contains("owner_sounds") || mainPref.contains("use_tts")) {
            // Missing keys read as false, and owner_sounds decides first: false gives
            // FollowDMVoice whatever use_tts holds, true with use_tts true gives ThirdVoice, true
            // alone gives SingleVoice; for example a stored use_tts=true with no owner_sounds
            // becomes FollowDMVoice.
            final boolean ownerSounds = mainPref.getBoolean("owner_sounds", false);
            final boolean useTts = mainPref.getBoolean("use_tts", false);
            final InVoiceEngine migrated;
            if (!ownerSounds) {
                migrated = InVoiceEngine.FollowDMVoice;
            } else if (useTts) {
                migrated = InVoiceEngine.ThirdVoice;
            } else {
                migrated = InVoiceEngine.SingleVoice;
            }
            inVoicePreference.setInVoiceEngine(migrated);
            final SharedPreferences.Editor editor = mainPref.edit();
            // Removing both keys means contains() is false on the next start, so the migration
            // runs only once.
            editor.remove("owner_sounds");
            editor.remove("use_tts");
            editor.commit();
        }

        // Runs after the migration so that the prefixes and the engine are read from the migrated
        // value; the listener registered next catches later changes.
        InVoiceHelper.reloadPrefix(inVoicePreference);
        mainPref.registerOnSharedPreferenceChangeListener(this);
        loadVoiceEngine();
    }

    /**
     * Keeps activities and currentActivity in step with the lifecycle; only the create, resume and
     * destroy events are used.
     */
    private void registerActivityCallbacks() {
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                activities.add(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                activities.remove(activity);
            }
        });
    }

    /**
     * Stops speech and recognition, finishes every tracked activity, then ends the process with
     * System.exit(0).
     */
    public void exitApp() {
        getInstance().stopVoiceService();
        for (Activity activity : activities) {
            activity.finish();
        }
        System.exit(0);
    }

    public void setEngineSetting(EngineSetting engineSetting) {
        this.engineSetting = engineSetting;
    }

    /**
     * Created while the Application is constructed, so it is bound to the looper of that thread;
     * requireNonNull throws if that thread has no looper.
     */
    private Handler mainHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));

    public void showToast(String str) {
        // Posting to mainHandler lets showToast be called from any thread while the Toast is still
        // shown on the handler's looper.
        mainHandler.post(() -> Toast.makeText(DMRMBApplication.getInstance(), str, Toast.LENGTH_SHORT).show());
    }

    public void speak(String text, Runnable runnable) {
        speakWithPriority(text, runnable, 2);
    }

    /**
     * Only priority 2 stops the running recognition session before speaking. The callback ignores
     * event and code and runs runnable each time MessageHelper invokes it. Engines with no case of
     * their own fall to speakInMode(0, ...), which prepends VoicePrefix and does not receive the
     * priority.
     */
    public void speakWithPriority(String text, Runnable runnable, int priority) {
        if (priority == 2) {
            RecognitionSession.getInstance().stop();
        }
        SpeakCallback callback = (event, code) -> {
            if (runnable != null) {
                runnable.run();
            }
        };
        switch (inVoiceEngine) {
            case SingleVoice:
                MessageHelper.getInstance().speak(InVoiceHelper.getPrefix(), null, text, priority, callback);
                break;
            case DoubleVoice:
                MessageHelper.getInstance().speak(
                        InVoiceHelper.getCNPrefix(), InVoiceHelper.getENPrefix(),
                        text, priority, callback);
                break;
            case ThirdVoice:
                // ThirdVoice joins its prefix onto the text, while ByteDanceVoice passes its
                // prefix to MessageHelper as a separate argument.
                MessageHelper.getInstance().speakThirdParty(thirdTtsName, inVoicePreference.getThirdTtsPrefix() + text, priority, callback);
                break;
            case ByteDanceVoice:
                MessageHelper.getInstance().speakByteDance(inVoicePreference.getBytedanceTtsPrefix(), text, priority, callback);
                break;
            case FollowDMVoice:
                MessageHelper.getInstance().speak(null, null, text, priority, callback);
                break;
            default:
                MessageHelper.getInstance().speakInMode(0, VoicePrefix.get() + text, callback);
                break;
        }
    }

    /**
     * Returns without starting anything when GPS is off. Each call builds a new LocationClient and
     * listener and replaces the field, and the listener stops the client after its first result,
     * so one call gives one location fix.
     */
    public void startLocation() {
        if (!DeviceUtil.isGpsEnabled(this)) {
            return;
        }
        try {
            LocationClient.setAgreePrivacy(true);
            locationClient = new LocationClient(getApplicationContext());
            locationClient.registerLocationListener(new BDAbstractLocationListener() {

                @Override
                public void onReceiveLocation(BDLocation bdLocation) {
                    bdLocation.getAddrStr();
                    bdLocation.getCountry();
                    String position = bdLocation.getProvince() + bdLocation.getCity()
                            + bdLocation.getDistrict() + bdLocation.getStreet();

                    // Missing parts are concatenated as the text "null"
                    String currentPosition = "";
                    if (position != null) {
                        // For example province "A", city null, district "B" and street null
                        // concatenate to "AnullBnull", which becomes "AB".
                        currentPosition = position.replace("null", "");
                    }

                    // An empty result keeps the earlier address instead of clearing it.
                    if (!Fusion.isEmpty(currentPosition)) {
                        address = currentPosition;
                    }

                    firstLocation = false;

                    // Stopping here makes the request one-shot; restartLocation starts this same
                    // client again for another fix.
                    locationClient.stop();
                }
            });
            LocationClientOption option = new LocationClientOption();
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
            option.setCoorType("bd09ll");
            // The address is requested because the listener builds its text from the province,
            // city, district and street fields.
            option.setIsNeedAddress(true);
            locationClient.setLocOption(option);
            locationClient.start();
        } catch (Exception e) {
            // Any failure is only printed, and location is then not started; locationClient may
            // still hold the client built before the failure.
            e.printStackTrace();
        }
    }

    private String cachedText;

    public void setCachedText(String cachedText) {
        this.cachedText = cachedText;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Always stops recognition, then speaks at priority 2 with no callback; engines with no case
     * of their own use MessageHelper.speakUrgent.
     */
    public void speakUrgent(String text) {
        RecognitionSession.getInstance().stop();
        switch (inVoiceEngine) {
            case SingleVoice:
                MessageHelper.getInstance().speak(InVoiceHelper.getPrefix(), null, text, 2, null);
                break;
            case DoubleVoice:
                MessageHelper.getInstance().speak(
                        InVoiceHelper.getCNPrefix(), InVoiceHelper.getENPrefix(),
                        text, 2, null);
                break;
            case ThirdVoice:
                MessageHelper.getInstance().speakThirdParty(thirdTtsName, inVoicePreference.getThirdTtsPrefix() + text, 2, null);
                break;
            case ByteDanceVoice:
                MessageHelper.getInstance().speakByteDance(inVoicePreference.getBytedanceTtsPrefix(), text, 2, null);
                break;
            case FollowDMVoice:
                MessageHelper.getInstance().speak(null, null, text, 2, null);
                break;
            default:
                MessageHelper.getInstance().speakUrgent(text);
                break;
        }
    }

    public String getAddress() {
        return address;
    }

    /**
     * Same routing as speakUrgent but at priority 3, with MessageHelper.speakLater for engines
     * that have no case of their own.
     */
    public void speakLater(String text) {
        RecognitionSession.getInstance().stop();
        switch (inVoiceEngine) {
            case SingleVoice:
                MessageHelper.getInstance().speak(InVoiceHelper.getPrefix(), null, text, 3, null);
                break;
            case DoubleVoice:
                MessageHelper.getInstance().speak(
                        InVoiceHelper.getCNPrefix(), InVoiceHelper.getENPrefix(),
                        text, 3, null);
                break;
            case ThirdVoice:
                MessageHelper.getInstance().speakThirdParty(thirdTtsName, inVoicePreference.getThirdTtsPrefix() + text, 3, null);
                break;
            case ByteDanceVoice:
                MessageHelper.getInstance().speakByteDance(inVoicePreference.getBytedanceTtsPrefix(), text, 3, null);
                break;
            case FollowDMVoice:
                MessageHelper.getInstance().speak(null, null, text, 3, null);
                break;
            default:
                MessageHelper.getInstance().speakLater(text);
                break;
        }
    }

    public EngineSetting getEngineSetting() {
        return engineSetting;
    }

    /**
     * Priority 1, and unlike the other speak methods it leaves the recognition session running.
     */
    public void speakImmediately(String text) {
        switch (inVoiceEngine) {
            case SingleVoice:
                MessageHelper.getInstance().speak(InVoiceHelper.getPrefix(), null, text, 1, null);
                break;
            case DoubleVoice:
                MessageHelper.getInstance().speak(
                        InVoiceHelper.getCNPrefix(), InVoiceHelper.getENPrefix(),
                        text, 1, null);
                break;
            case ThirdVoice:
                MessageHelper.getInstance().speakThirdParty(thirdTtsName, inVoicePreference.getThirdTtsPrefix() + text, 1, null);
                break;
            case ByteDanceVoice:
                MessageHelper.getInstance().speakByteDance(inVoicePreference.getBytedanceTtsPrefix(), text, 1, null);
                break;
            case FollowDMVoice:
                MessageHelper.getInstance().speak(null, null, text, 1, null);
                break;
            default:
                MessageHelper.getInstance().speakImmediately(text);
        }
    }

    public String getCachedText() {
        return cachedText;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the engine key triggers a reload; prefixes are loaded through
        // InVoiceHelper.reloadPrefix only in initVoice.
        if (TextUtils.equals(inVoicePreference.PRE_INVOICE_ORDINAL, key)) {
            loadVoiceEngine();
        }
    }

    public boolean needsOcrModel() {
        // True unless SignatureCrypto reports evaluation mode.
        return !SignatureCrypto.isEvaluationMode(this);
    }

    /**
     * An existing client still has its listener registered and is simply started again; without
     * one, startLocation does the full setup, including the GPS check.
     */
    public void restartLocation() {
        if (locationClient != null) {
            locationClient.start();
        } else {
            startLocation();
        }
    }

    /**
     * Stops recognition and current speech and empties the queue, then sends the fixed string
     * "[p500]" through MessageHelper.speakUrgent.
     */
    public void stopVoiceService() {
        RecognitionSession.getInstance().stop();
        MessageHelper.getInstance().stop();
        MessageHelper.clearQueue();
        MessageHelper.getInstance().speakUrgent("[p500]");
    }
}
