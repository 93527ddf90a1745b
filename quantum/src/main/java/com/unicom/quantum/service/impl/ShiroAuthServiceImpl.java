/*
 * Spring service that returns a device's group ids straight from ShiroAuthMapper.
 */
package com.unicom.quantum.service.impl;

import com.unicom.quantum.mapper.ShiroAuthMapper;
import com.unicom.quantum.service.ShiroAuthService;

import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ShiroAuthServiceImpl implements ShiroAuthService {

    private final ShiroAuthMapper shiroAuthMapper;

    public ShiroAuthServiceImpl(ShiroAuthMapper shiroAuthMapper) {
        this.shiroAuthMapper = shiroAuthMapper;
    }

    @Override
    public List<Integer> getGroupInfosByDeviceId(int deviceId) {
        // Returns an empty list, not null, when the device has no groups, as
        // QuantumApplicationTest checks.
        return shiroAuthMapper.getGroupInfosByDeviceId(deviceId);
    }
}
