/*
 * Spring service that hands both login lookups straight to LoginMapper. It does no password or
 * secret check and no null handling.
 */
package com.unicom.quantum.service.impl;

import com.unicom.quantum.mapper.LoginMapper;
import com.unicom.quantum.pojo.App;
import com.unicom.quantum.pojo.DeviceUser;
import com.unicom.quantum.service.LoginService;

import org.springframework.stereotype.Service;

@Service
public class LoginServiceImpl implements LoginService {

    private final LoginMapper loginMapper;

    public LoginServiceImpl(LoginMapper loginMapper) {
        this.loginMapper = loginMapper;
    }

    @Override
    public DeviceUser deviceUserLogin(String account) throws Exception {
        // Returns null when no user has the account.
        return loginMapper.deviceUserLogin(account);
    }

    @Override
    public App appLogin(String appKey) throws Exception {
        return loginMapper.appLogin(appKey);
    }
}
