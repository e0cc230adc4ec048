/*
 * Static helpers that read the current user from the Spring Security context and manage that
 * user's Redis entries. The getters read the principal of the current Authentication and throw an
 * UN_AUTHORIZED AuthException when none is set. Two per-user JSON caches live under the static
 * prefix: auth_user_key, keyed by username, and cust_user_key, keyed by user id. The token
 * whitelist sorted set and the username-to-token hash use the prefix from AuthCacheProperties
 * instead. The static properties fields are filled through the setters and must be set before
 * setCustomizeUser, deregister or deregisterDevice run.
 */
package com.jk.project.security.utils;

import com.alibaba.fastjson.JSON;
import com.jk.project.security.cache.redis.RedisTemplateFactory;
import com.jk.project.security.exception.AuthException;
import com.jk.project.security.model.LoginUser;
import com.jk.project.security.model.SecurityUser;
import com.jk.project.security.properties.AuthCacheProperties;
import com.jk.project.security.properties.JwtProperties;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ZSetOperations;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * @Description: 获取当前登录用户信息
 */
public class SecurityUtils {

    private static final Logger log = LoggerFactory.getLogger(SecurityUtils.class);

    /**
     * The prefix of the user cache keys, set from authCacheProperties by CommonSecurityConfig so
     * that it matches the filter's prefix.
     */
    public static String prefix = "";

    private static AuthCacheProperties authCacheProperties;
    private static JwtProperties properties;

    /**
     * 获取当前用户信息
     *
     * @return
     */
    public static UserDetails getCurrentUser() {
        Authentication authentication = getAuthentication();
        // The principal must be a UserDetails; any other principal type fails this cast with
        // ClassCastException.
        return (UserDetails) authentication.getPrincipal();
    }

    /**
     * 获取当前用户名称
     *
     * @return
     */
    public static String getCurrentUsername() {
        Authentication authentication = getAuthentication();
        UserDetails userDetails = (UserDetails) authentication.getPrincipal();
        return userDetails.getUsername();
    }

    private static Authentication getAuthentication() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            throw AuthException.AuthError.UN_AUTHORIZED.ofException();
        }
        return authentication;
    }

    /**
     * Returns the customised user for the current user id, read first from cust_user_key. On a
     * miss it falls back to the auth_user_key entry for the username, parses that JSON as clazz
     * and stores it under cust_user_key through setCustomizeUser, so the next call hits the first
     * lookup. Returns null when no StringRedisTemplate exists or neither entry holds a value.
     */
    public static <T extends SecurityUser> T getCustomizeUser(Class<T> clazz) {


        Long userId = SecurityUtils.getCurrentUserId();
        String username = getCurrentUsername();
        String realKey = String.format("%s:cust_user_key:%s", prefix, userId);
        StringRedisTemplate redisTemplate = RedisTemplateFactory.getInstance().getStringRedisTemplate();
        if (null == redisTemplate) {
            return null;
        }
        if (StringUtils.isEmpty(realKey)) {
            log.warn("get operation key can not be null, now return null");
            return null;
        }

        String json = redisTemplate.opsForValue().get(realKey);

        if (!StringUtils.isEmpty(json)) {
            return JSON.parseObject(json, clazz);
        }

        //从用户key获取

        realKey = String.format("%s:auth_user_key:%s", prefix, username);
        json = redisTemplate.opsForValue().get(realKey);

        if (StringUtils.isEmpty(json)) {
            log.error("cache value is null, now return null");
            return null;
        }
        T result = JSON.parseObject(json, clazz);

        setCustomizeUser(result);
        return result;
    }

    /**
     * Serialises user to JSON and stores it under cust_user_key for the current user id, expiring
     * after the JWT lifetime converted from seconds to milliseconds. Returns the same user on
     * success and null if the Redis write throws.
     */
    public static <T extends SecurityUser> T setCustomizeUser(T user) {

        String jsonValue = JSON.toJSONString(user);
        Long userId = SecurityUtils.getCurrentUserId();
        String realKey = String.format("%s:cust_user_key:%s", prefix, userId);
        StringRedisTemplate redisTemplate = RedisTemplateFactory.getInstance().getStringRedisTemplate();

        Long expiration = properties.getExpiration();

        if (StringUtils.isEmpty(realKey)) {
            log.warn("get operation key can not be null, now return null");
            return null;
        }


        try {
            if (log.isDebugEnabled()) {
                log.debug(" operation choose {} for key-->{}, expire milliseconds-->{}s", "new Object[]{" +
                        "JedisUtil.getHostInfoFromJedis(this.jedis)", realKey, expiration * 1000L);
            }
            redisTemplate.opsForValue().set(realKey, jsonValue, expiration * 1000, TimeUnit.MILLISECONDS);

            return user;
        } catch (Exception e) {
            log.error(" operation  error ,choose {} for key {}", "new Object[]{" +
                    "JedisUtil.getHostInfoFromJedis(this.jedis)", realKey, e);
            return null;
        }
    }


    /**
     * 获取当前用户的ID
     *
     * @return
     */
    public static Long getCurrentUserId() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            throw AuthException.AuthError.UN_AUTHORIZED.ofException();
        }
        // The cast to SecurityUser also accepts the DuplicateLoginUser principal that the JWT
        // filter sets for a displaced login.
        SecurityUser loginUser = (SecurityUser) authentication.getPrincipal();

        return loginUser.getCurrentUserId();
    }

    /**
     * 获取当前用户的手机号码
     *
     * @return
     */
    public static String getCurrentUserPhone() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null) {
            throw AuthException.AuthError.UN_AUTHORIZED.ofException();
        }
        // Only a LoginUser principal passes this cast.
        LoginUser loginUser = (LoginUser) authentication.getPrincipal();

        return loginUser.getPhone();


    }

    /**
     * 注销用户
     *
     * @param username
     */
    public static void deregister(String username) {
        // Logs the user out on every device: clears this thread's authentication, removes every
        // token listed for the username from the whitelist, then deletes both user caches.
        SecurityContextHolder.getContext().setAuthentication(null);

        String realKey = String.format("%s:auth_user_key:%s", prefix, username);
        StringRedisTemplate redisTemplate = RedisTemplateFactory.getInstance().getStringRedisTemplate();

        if (null == redisTemplate) {
            return;
        }

        // The cached user JSON is read before anything is deleted, because its user id is needed
        // to find the cust_user_key entry.
        String json = redisTemplate.opsForValue().get(realKey);


        HashOperations<String, String, String> opsForHash = redisTemplate.opsForHash();


        String username2Token = String.format("%s:username_to_token_key:%s", authCacheProperties.getPrefix(), username);

        // The hash's field names are the user's tokens; once they leave the whitelist, the JWT
        // filter treats each one as a displaced login on its next use when expiry checking is on.
        Set<String> tokens = opsForHash.keys(username2Token);

        String[] tokensArray = tokens.toArray(new String[tokens.size()]);

        // If the user holds no tokens, there is nothing to take out; the user caches are still
        // dropped below.
        if(null != tokensArray && tokensArray.length > 0){
            ZSetOperations<String, String> opsForZSet = redisTemplate.opsForZSet();
            String tokenCache = String.format("%s:jwt_token_white_list", authCacheProperties.getPrefix());

            opsForZSet.remove(tokenCache, tokensArray);
            redisTemplate.delete(username2Token);
        }

        SecurityUser user = null;
        if (!StringUtils.isEmpty(json)) {
            user = JSON.parseObject(json, SecurityUser.class);
        }
        // Without cached user JSON the user id is unknown, so neither user cache is deleted and
        // the method ends after the token cleanup.
        if (null == user) {
            return;
        }

        redisTemplate.delete(realKey);
        if (null == user.getCurrentUserId()) {
            return;
        }

        Long userId = user.getCurrentUserId();
        realKey = String.format("%s:cust_user_key:%s", prefix, userId);
        redisTemplate.delete(realKey);


    }


    /**
     * 从单个设备上删除
     *
     * @param username
     */
    public static void deregisterDevice(String username, String token) {
        // Logs out a single token: only that token leaves the whitelist and the username-to-token
        // hash, so the user's other tokens stay valid.
        SecurityContextHolder.getContext().setAuthentication(null);

        String realKey = String.format("%s:auth_user_key:%s", prefix, username);
        StringRedisTemplate redisTemplate = RedisTemplateFactory.getInstance().getStringRedisTemplate();

        if (null == redisTemplate) {
            return;
        }

        String json = redisTemplate.opsForValue().get(realKey);


        HashOperations<String, String, Object> opsForHash = RedisTemplateFactory.getInstance().getRedisTemplate().opsForHash();


        String username2Token = String.format("%s:username_to_token_key:%s", authCacheProperties.getPrefix(), username);

        ZSetOperations<String, Object> opsForZSet = RedisTemplateFactory.getInstance().getRedisTemplate().opsForZSet();
        String tokenCache = String.format("%s:jwt_token_white_list", authCacheProperties.getPrefix());

        opsForZSet.remove(tokenCache, token);
        opsForHash.delete(username2Token, token);

        SecurityUser user = null;
        if (!StringUtils.isEmpty(json)) {
            user = JSON.parseObject(json, SecurityUser.class);
        }
        if (null == user) {
            return;
        }

        // Both user caches are still dropped even though other devices stay logged in; the JWT
        // filter reloads auth_user_key from the UserDetailsService on their next request.
        redisTemplate.delete(realKey);
        if (null == user.getCurrentUserId()) {
            return;
        }

        Long userId = user.getCurrentUserId();
        realKey = String.format("%s:cust_user_key:%s", prefix, userId);
        redisTemplate.delete(realKey);


    }


    /**
     * authCacheProperties supplies the token-key prefix used by deregister and deregisterDevice,
     * and properties supplies the lifetime used by setCustomizeUser.
     */
    public static void setAuthCacheProperties(AuthCacheProperties authCacheProperties) {
        SecurityUtils.authCacheProperties = authCacheProperties;
    }


    public static void setProperties(JwtProperties properties) {
        SecurityUtils.properties = properties;
    }
}
