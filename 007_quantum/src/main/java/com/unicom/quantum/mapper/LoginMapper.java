package com.unicom.quantum.mapper;

import com.unicom.quantum.pojo.App;
import com.unicom.quantum.pojo.DeviceUser;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface LoginMapper {
    /**
     * Looks up a device user by account only; no password is passed, so any credential check
     * happens after this returns.
     */
    DeviceUser deviceUserLogin(String account);

    App appLogin(String appKey);
}
