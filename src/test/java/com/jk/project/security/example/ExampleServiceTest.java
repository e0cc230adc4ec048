/*
 * Integration tests that boot the example application against a local Redis and drive it through
 * MockMvc. They cover login, the login and function path rules, the whitelist, logout, customized
 * users and the JSON cache. Each test first deletes the keys under example:, the configured cache
 * prefix, and sends tokens as the bare Authorization value. jwtProperties is a shared bean, so the
 * test that changes it restores it in finally.
 */
package com.jk.project.security.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jk.project.security.cache.AuthenticationContext;
import com.jk.project.security.model.LoginUser;
import com.jk.project.security.properties.JwtProperties;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * 通过示例服务与本机redis验证各项功能
 */
@SpringBootTest
@AutoConfigureMockMvc
class ExampleServiceTest {

    @Autowired
    private MockMvc mvc;
    @Autowired
    private StringRedisTemplate redis;
    @Autowired
    private JwtProperties jwtProperties;
    @Autowired
    private AuthenticationContext context;

    @BeforeEach
    void clearRedis() {
        // Removes tokens and cached data left by earlier tests, so each test starts with an empty
        // whitelist.
        redis.delete(redis.keys("example:*"));
    }

    private String login(String username, String password) throws Exception {
        return mvc.perform(post("/login").param("username", username).param("password", password))
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
    }

    private ResultActions call(String path, String token) throws Exception {
        return mvc.perform(get(path).header("Authorization", token));
    }

    @Test
    void signedInUserIsSeenOnEveryCall() throws Exception {
        String token = login("alice", "alice123");
        // The second pass checks that a repeat call with the same token still resolves the same
        // user and headers.
        for (int i = 0; i < 2; i++) {
            call("/me", token).andExpect(status().isOk())
                    .andExpect(jsonPath("$.userId").value(1))
                    .andExpect(jsonPath("$.username").value("alice"))
                    .andExpect(jsonPath("$.phone").value("13800000001"))
                    .andExpect(jsonPath("$.current_user_id").value("1"))
                    .andExpect(jsonPath("$.current_user_name").value("alice"));
        }
        // A wrong password gets 401 even for a known user.
        mvc.perform(post("/login").param("username", "alice").param("password", "wrong"))
                .andExpect(status().isUnauthorized());
    }

    @Test
    void loginRuleAsksForTokenOnIncludedPathsOnly() throws Exception {
        mvc.perform(get("/me")).andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.code").value("401"))
                .andExpect(jsonPath("$.msg").value("您还没有登录"));
        login("bob", "bob123");
        // The query-string form checks that /login stays open when its URI carries parameters.
        mvc.perform(post("/login?username=bob&password=bob123")).andExpect(status().isOk());
    }

    @Test
    void functionRuleAsksForThePathAmongAuthorities() throws Exception {
        // bob has no authorities, so the path is not among them and the request gets 403; alice
        // holds "/admin/report" and gets through.
        call("/admin/report", login("bob", "bob123")).andExpect(status().isForbidden())
                .andExpect(jsonPath("$.code").value("403"))
                .andExpect(jsonPath("$.msg").value("没有相关权限"));
        call("/admin/report", login("alice", "alice123")).andExpect(status().isOk());
    }

    @Test
    void tokenOutOfWhitelistIsGone() throws Exception {
        String token = login("alice", "alice123");
        // Only the whitelist entry is removed and the JWT itself stays valid, so the 410 shows the
        // whitelist is consulted.
        redis.opsForZSet().remove("example:jwt_token_white_list", token);
        call("/me", token).andExpect(status().isGone())
                .andExpect(jsonPath("$.code").value("410"))
                .andExpect(jsonPath("$.msg").value("您的账号在他处登录，请重新登录~"));
    }

    @Test
    void deregisterEndsEveryTokenAndDeregisterDeviceOnlyOne() throws Exception {
        String first = login("alice", "alice123");
        String second = login("alice", "alice123");
        // Logging out with the first token also ends the second, because /logout deregisters by
        // username.
        mvc.perform(post("/logout").header("Authorization", first)).andExpect(status().isOk());
        call("/me", first).andExpect(status().isGone());
        call("/me", second).andExpect(status().isGone());

        String device = login("alice", "alice123");
        String other = login("alice", "alice123");
        // Deregistering by device ends only the token sent; the same user's other token keeps
        // working.
        mvc.perform(post("/logout/device").header("Authorization", device)).andExpect(status().isOk());
        call("/me", device).andExpect(status().isGone());
        call("/me", other).andExpect(status().isOk());
    }

    @Test
    void customizedUserIsStoredOrBuiltFromCachedUser() throws Exception {
        String token = login("alice", "alice123");
        // No customized user has been stored yet, so the result is built from the cached login
        // user and carries its id and phone.
        call("/customize", token).andExpect(status().isOk())
                .andExpect(jsonPath("$.currentUserId").value(1))
                .andExpect(jsonPath("$.phone").value("13800000001"));
        mvc.perform(post("/customize").header("Authorization", token).param("phone", "13900000000"))
                .andExpect(status().isOk());
        // After a new phone is stored, the next read returns the stored object instead of
        // rebuilding it.
        call("/customize", token).andExpect(jsonPath("$.phone").value("13900000000"));
    }

    @Test
    void withoutExpireCheckOnlyTheJwtDecides() throws Exception {
        String token = login("alice", "alice123");
        // With the whitelist entry gone and the check off, only the JWT decides; one extra
        // character breaks the signature and gets 401.
        redis.opsForZSet().remove("example:jwt_token_white_list", token);
        jwtProperties.setCheckExpire(false);
        try {
            call("/me", token).andExpect(status().isOk());
            call("/me", token + "x").andExpect(status().isUnauthorized())
                    .andExpect(jsonPath("$.msg").value("token已经过期"));
        } finally {
            // Restored because later tests share the same properties bean.
            jwtProperties.setCheckExpire(true);
        }
    }

    @Test
    void authenticationContextStoresJsonValues() {
        LoginUser user = new LoginUser(7L, "carol", "pw", "13800000007", Collections.singletonList("/a"));
        // Stores the user as JSON for 10,000 ms and reads it back as LoginUser, with the
        // authorities rebuilt from the stored names.
        assertThat(context.finalPutWithExpiredMillisecond("example:ctx", user, 10000L)).isTrue();
        LoginUser read = context.finalGet("example:ctx", LoginUser.class);
        assertThat(read.getCurrentUserId()).isEqualTo(7L);
        assertThat(read.getPhone()).isEqualTo("13800000007");
        assertThat(read.getAuthorities()).extracting("authority").containsExactly("/a");
        // A null value is not stored: the call returns false and no key is created.
        assertThat(context.finalPutWithExpiredMillisecond("example:null", null, 10000L)).isFalse();
        assertThat(redis.hasKey("example:null")).isFalse();
    }
}
