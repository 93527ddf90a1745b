/*
 * Service interface that offers the same device-to-group integer lookup as the mapper.
 */
package com.unicom.quantum.service;

import java.util.List;

public interface ShiroAuthService {
    public List<Integer> getGroupInfosByDeviceId(int deviceId);
}
