/*
 * Starts the Spring Boot application, which scans this package and its subpackages for the mapper
 * and service components.
 */
package com.unicom.quantum;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 主启动类
 *
 */
@SpringBootApplication
public class UnicomHttpServerApplication {
    public static void main(String[] args){
        SpringApplication.run(UnicomHttpServerApplication.class,args);
    }
}
