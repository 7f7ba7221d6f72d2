/*
 * Plain mutable holder for five string settings: two under an hj prefix (a key and a Gemini model
 * name) and three under a ty prefix (a key, a Qwen model name and an API URL). Each getter returns
 * its field as last set, or null until its setter runs.
 */
package com.elvator.rmbread.main.entity;

public class EngineSetting {
    private String hjGeminiModel;
    private String hjAppKey;
    private String tyAppKey;
    private String tyQwenModel;
    /**
     * Setters store values unchecked, so empty keys or malformed URLs pass straight through to
     * whatever reads this object.
     */
    private String tyQwenApiUrl;

    public String getHjAppKey() {
        return hjAppKey;
    }

    public String getHjGeminiModel() {
        return hjGeminiModel;
    }

    public String getTyAppKey() {
        return tyAppKey;
    }

    public String getTyQwenApiUrl() {
        return tyQwenApiUrl;
    }

    public String getTyQwenModel() {
        return tyQwenModel;

    }

    public void setHjAppKey(String hjAppKey) {
        this.hjAppKey = hjAppKey;
    }

    public void setHjGeminiModel(String hjGeminiModel) {
        this.hjGeminiModel = hjGeminiModel;
    }

    public void setTyAppKey(String tyAppKey) {
        this.tyAppKey = tyAppKey;
    }

    public void setTyQwenApiUrl(String tyQwenApiUrl) {
        this.tyQwenApiUrl = tyQwenApiUrl;
    }

    public void setTyQwenModel(String tyQwenModel) {
        this.tyQwenModel = tyQwenModel;
    }
}
