/*
 * Service contract for key records that pair creation and use identifiers with an owner and a
 * limit.
 */
package com.unicom.quantum.service;

import com.unicom.quantum.pojo.KeyInfo;

import java.util.Map;

/**
 *  密钥信息业务逻辑处理接口
 *
 */
public interface KeyInfoService {

    void addKeyInfo(byte[] keyCreateId, byte[] keyUseId, String owner, int limit) throws Exception;

    KeyInfo getKeyInfo(byte[] keyUseId, String owner) throws Exception;

    /**
     * Finds the record by creation id alone, with no owner check.
     */
    int updateKeyInfo(byte[] keyCreateId, int limit);

    Map<String, Long> keyInfoStatistics(String owner);

    String getAdminEmail();
}
