/*
 * MyBatis mapper that reads the key count limit recorded for an owner.
 */
package com.unicom.quantum.mapper;

import org.apache.ibatis.annotations.Mapper;
import org.springframework.stereotype.Repository;

/**
 *  密钥限制数量持久层接口
 *
 */
@Mapper
@Repository
public interface KeyLimitMapper {

    Long getKeyLimit(String owner);
}
