/*
 * Boots the whole application on a random port against a MySQL test database that is created if
 * absent. Before each test the five tables are emptied and seeded: one device user on device 7,
 * one app, groups 1 and 3 for device 7, and a quota of 50 for one owner. The tests then call the
 * services and KeyLimitMapper and check both hits and misses, which return null or an empty list.
 */
package com.unicom.quantum;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.unicom.quantum.mapper.KeyLimitMapper;
import com.unicom.quantum.pojo.KeyInfo;
import com.unicom.quantum.service.KeyInfoService;
import com.unicom.quantum.service.LoginService;
import com.unicom.quantum.service.ShiroAuthService;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.jdbc.core.JdbcTemplate;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.datasource.url=jdbc:mysql://localhost:3306/quantum_test?createDatabaseIfNotExist=true")
class QuantumApplicationTest {

    /**
     * Spring fills this with the port actually bound.
     */
    @LocalServerPort
    int port;
    @Autowired
    JdbcTemplate jdbc;
    @Autowired
    LoginService loginService;
    @Autowired
    ShiroAuthService shiroAuthService;
    @Autowired
    KeyInfoService keyInfoService;
    @Autowired
    KeyLimitMapper keyLimitMapper;

    @BeforeEach
    void data() {
        // Deleting every table first makes each test start from the same rows, whatever the
        // previous test added.
        for (String table : new String[] {"device_user", "app", "device_group", "key_info", "key_limit"}) {
            jdbc.update("DELETE FROM " + table);
        }
        jdbc.update("INSERT INTO device_user (account, password, device_id, name) VALUES (?, ?, ?, ?)", "dev1", "secret", 7, "Device one");
        jdbc.update("INSERT INTO app (app_key, app_secret, app_name) VALUES (?, ?, ?)", "key-1", "s", "App one");
        // Two rows for device 7, so its group ids are 1 and 3, while device 8 has none.
        jdbc.update("INSERT INTO device_group (device_id, group_id) VALUES (7, 1), (7, 3)");
        jdbc.update("INSERT INTO key_limit (owner, key_limit) VALUES (?, ?)", "alice", 50L);
    }

    @Test
    void programStartsOnItsPort() {
        assertTrue(port > 0);
    }

    @Test
    void deviceUserByAccount() throws Exception {
        assertEquals(Integer.valueOf(7), loginService.deviceUserLogin("dev1").getDeviceId());
        assertNull(loginService.deviceUserLogin("nobody"));
    }

    @Test
    void appLoginByKey() throws Exception {
        assertEquals("App one", loginService.appLogin("key-1").getAppName());
        assertNull(loginService.appLogin("key-2"));
    }

    @Test
    void groupIdsOfDevice() {
        assertEquals(List.of(1, 3), shiroAuthService.getGroupInfosByDeviceId(7));
        assertTrue(shiroAuthService.getGroupInfosByDeviceId(8).isEmpty());
    }

    @Test
    void keyRecords() throws Exception {
        // Two keys for one owner with limits 10 and 5 feed the statistics below.
        keyInfoService.addKeyInfo(new byte[] {1, 2}, new byte[] {3, 4}, "alice", 10);
        keyInfoService.addKeyInfo(new byte[] {5}, new byte[] {6}, "alice", 5);
        KeyInfo keyInfo = keyInfoService.getKeyInfo(new byte[] {3, 4}, "alice");
        assertArrayEquals(new byte[] {1, 2}, keyInfo.getKeyCreateId());
        assertEquals(10, keyInfo.getLimit());
        // A lookup must match both the use id and the owner, so another owner finds nothing.
        assertNull(keyInfoService.getKeyInfo(new byte[] {3, 4}, "bob"));

        // One row carries create id {1, 2}, so one row is updated.
        assertEquals(1, keyInfoService.updateKeyInfo(new byte[] {1, 2}, 20));
        assertEquals(20, keyInfoService.getKeyInfo(new byte[] {3, 4}, "alice").getLimit());

        Map<String, Long> statistics = keyInfoService.keyInfoStatistics("alice");
        assertEquals(2L, statistics.get("keyCount").longValue());
        // After the update the limits are 20 and 5, which sum to 25.
        assertEquals(25L, statistics.get("keyLimit").longValue());
        assertEquals("admin@localhost", keyInfoService.getAdminEmail());
    }

    @Test
    void keyQuotaByOwner() {
        // The quota comes from the key_limit row seeded above, and an owner with no row gives
        // null.
        assertEquals(Long.valueOf(50L), keyLimitMapper.getKeyLimit("alice"));
        assertNull(keyLimitMapper.getKeyLimit("bob"));
    }
}
