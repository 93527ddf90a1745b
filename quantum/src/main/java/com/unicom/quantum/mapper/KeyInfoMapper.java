/*
 * MyBatis mapper for key records. @Param names the byte-array and owner arguments that the
 * statements refer to.
 */
package com.unicom.quantum.mapper;

import com.unicom.quantum.pojo.KeyInfo;

import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.springframework.stereotype.Repository;

/**
 * Key records of the owners, for KeyInfoService.
 */
@Mapper
@Repository
public interface KeyInfoMapper {

    int addKeyInfo(KeyInfo keyInfo);

    KeyInfo getKeyInfo(@Param("keyUseId") byte[] keyUseId, @Param("owner") String owner);

    int updateKeyInfo(@Param("keyCreateId") byte[] keyCreateId, @Param("limit") int limit);

    /**
     * In QuantumApplicationTest the result has keyCount and keyLimit keys, and two keys with
     * limits 20 and 5 give 2 and 25.
     */
    Map<String, Long> keyInfoStatistics(String owner);
}
