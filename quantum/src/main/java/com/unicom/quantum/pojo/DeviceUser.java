/*
 * Bean of a device user's id, account, password, device id and display name, which
 * LoginMapper.deviceUserLogin fills. Its accessors do no checks.
 */
package com.unicom.quantum.pojo;

public class DeviceUser {

    private Integer id;
    private String account;
    private String password;
    /**
     * Links the user to its device, and ShiroAuthService looks up group ids by device id.
     */
    private Integer deviceId;
    private String name;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Integer getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Integer deviceId) {
        this.deviceId = deviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
