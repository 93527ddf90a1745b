/*
 * Spring service that passes key-record calls to KeyInfoMapper, the only added work being building
 * a KeyInfo on insert. It also exposes the admin email taken from configuration.
 */
package com.unicom.quantum.service.impl;

import com.unicom.quantum.mapper.KeyInfoMapper;
import com.unicom.quantum.pojo.KeyInfo;
import com.unicom.quantum.service.KeyInfoService;

import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class KeyInfoServiceImpl implements KeyInfoService {

    private final KeyInfoMapper keyInfoMapper;

    /**
     * Filled from quantum.admin-email. With no default, Spring fails to create the bean when the
     * property is missing.
     */
    @Value("${quantum.admin-email}")
    private String adminEmail;

    public KeyInfoServiceImpl(KeyInfoMapper keyInfoMapper) {
        this.keyInfoMapper = keyInfoMapper;
    }

    @Override
    public void addKeyInfo(byte[] keyCreateId, byte[] keyUseId, String owner, int limit) throws Exception {
        // The id is left null, and the row count returned by the mapper is dropped.
        KeyInfo keyInfo = new KeyInfo();
        keyInfo.setKeyCreateId(keyCreateId);
        keyInfo.setKeyUseId(keyUseId);
        keyInfo.setOwner(owner);
        keyInfo.setLimit(limit);
        keyInfoMapper.addKeyInfo(keyInfo);
    }

    @Override
    public KeyInfo getKeyInfo(byte[] keyUseId, String owner) throws Exception {
        return keyInfoMapper.getKeyInfo(keyUseId, owner);
    }

    @Override
    public int updateKeyInfo(byte[] keyCreateId, int limit) {
        // Matches on the create id only, not on the owner. Returns the number of rows changed.
        return keyInfoMapper.updateKeyInfo(keyCreateId, limit);
    }

    @Override
    public Map<String, Long> keyInfoStatistics(String owner) {
        return keyInfoMapper.keyInfoStatistics(owner);
    }

    @Override
    public String getAdminEmail() {
        return adminEmail;
    }
}
