package com.unicom.quantum.service;

import com.unicom.quantum.pojo.App;
import com.unicom.quantum.pojo.DeviceUser;

public interface LoginService{

    /**
     * Lookup by account alone, declared to throw checked exceptions.
     */
    DeviceUser deviceUserLogin(String account) throws Exception;

    App appLogin(String appKey) throws Exception;
}
