/*
 * Bean of an app's id, key, secret and name, which LoginMapper.appLogin fills. Its getters and
 * setters only store and return values, with no checks.
 */
package com.unicom.quantum.pojo;

public class App {

    /**
     * The id is an Integer, so it stays null until a value is set.
     */
    private Integer id;
    private String appKey;
    private String appSecret;
    private String appName;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAppKey() {
        return appKey;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public String getAppSecret() {
        return appSecret;
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
