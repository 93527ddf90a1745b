/*
 * MyBatis mapper that looks up one device user by account and one app by app key, giving null when
 * nothing matches.
 */
package com.unicom.quantum.mapper;

import com.unicom.quantum.pojo.App;
import com.unicom.quantum.pojo.DeviceUser;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

/**
 *  设备使用者登陆持久层接口
 *
 */
@Mapper
@Repository
public interface LoginMapper {

    DeviceUser deviceUserLogin(String account);

    App appLogin(String appKey);
}
