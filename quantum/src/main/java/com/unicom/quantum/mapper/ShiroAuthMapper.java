/*
 * MyBatis mapper that returns a list of integer group values for one device id.
 */
package com.unicom.quantum.mapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

@Mapper
@Repository
public interface ShiroAuthMapper {
    public List<Integer> getGroupInfosByDeviceId(int deviceId);
}
