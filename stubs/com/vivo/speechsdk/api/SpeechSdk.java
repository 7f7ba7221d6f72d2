package com.vivo.speechsdk.api;

import android.content.Context;
import android.os.Bundle;

import com.vivo.speechsdk.common.module.ModuleManager;
import com.vivo.speechsdk.context.SpeechContext;

import java.io.File;

/**
 * Stand-in for the vivo speech SDK's entry point. init checks the parameters, makes the work
 * directory, hands the modules their context and reports success; there is no cloud account
 * behind it.
 */
public class SpeechSdk {
    public static void init(Context context, SdkParams sdkParams, InitListener listener) {
        String workDir = sdkParams.values.getString("key_work_dir");
        if (context == null || workDir == null || !(new File(workDir).isDirectory() || new File(workDir).mkdirs())) {
            listener.onError(new SpeechError(10001, "初始化参数错误"));
            return;
        }
        ModuleManager.getInstance().setSpeechContext(new SpeechContext(context, sdkParams.values));
        listener.onSuccess();
    }

    public static class SdkParams {
        final Bundle values;

        SdkParams(Bundle values) {
            this.values = values;
        }

        public static class Builder {
            private final Bundle values = new Bundle();

            public Builder withVaid(String vaid) {
                values.putString("key_vaid", vaid);
                return this;
            }

            public Builder withModel(String model) {
                values.putString("key_model", model);
                return this;
            }

            public Builder withSysVer(String sysVer) {
                values.putString("key_sys_ver", sysVer);
                return this;
            }

            public Builder withAppVer(String appVer) {
                values.putString("key_app_ver", appVer);
                return this;
            }

            public Builder withProduct(String product) {
                values.putString("key_product", product);
                return this;
            }

            public Builder withAnVer(String anVer) {
                values.putString("key_an_ver", anVer);
                return this;
            }

            public Builder withNetEnable(boolean enable) {
                values.putBoolean("key_net_enable", enable);
                return this;
            }

            public Builder withDebugEnable(boolean enable) {
                values.putBoolean("key_debug_enable", enable);
                return this;
            }

            public Builder withLogValue(int value) {
                values.putInt("key_log_value", value);
                return this;
            }

            public Builder withPkg(String pkg) {
                values.putString("key_pkg", pkg);
                return this;
            }

            public Builder add(String key, int value) {
                values.putInt(key, value);
                return this;
            }

            public Builder add(String key, String value) {
                values.putString(key, value);
                return this;
            }

            public SdkParams build() {
                return new SdkParams(values);
            }
        }
    }
}
