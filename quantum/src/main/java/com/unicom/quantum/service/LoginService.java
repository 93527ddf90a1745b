/*
 * Looks up a device user by account or an app by app key.
 */
package com.unicom.quantum.service;

import com.unicom.quantum.pojo.App;
import com.unicom.quantum.pojo.DeviceUser;

/**
 *  设备用户登陆业务逻辑处理接口
 *
 */
public interface LoginService {

    DeviceUser deviceUserLogin(String account) throws Exception;

    App appLogin(String appKey) throws Exception;
}
