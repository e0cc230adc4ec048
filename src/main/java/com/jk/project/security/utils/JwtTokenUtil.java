/*
 * Issues signed JWTs, records each one in Redis, and later parses and checks them. generateToken
 * puts the username in the subject and a random UUID in the id, so two logins yield different
 * tokens. It writes each token to a shared sorted set and to a per-user hash. Both reading methods
 * go through getClaimsFromToken, which turns any parse failure into null, so callers get null or
 * false instead of an exception. Both setters must run before any call.
 */
package com.jk.project.security.utils;

import com.jk.project.security.cache.redis.RedisTemplateFactory;
import com.jk.project.security.properties.AuthCacheProperties;
import com.jk.project.security.properties.JwtProperties;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.security.Keys;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.util.Date;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * @Description: jwt签发与校验，签发的token记入redis白名单
 */
public class JwtTokenUtil {

    private static final Logger log = LoggerFactory.getLogger(JwtTokenUtil.class);

    private JwtProperties properties;

    private AuthCacheProperties authCacheProperties;

    /**
     * 为用户签发token，并记入白名单（score为过期时间毫秒）和用户名到token的映射
     *
     * @param userDetails
     * @return
     */
    public String generateToken(UserDetails userDetails) {
        // Expiry in epoch milliseconds: with expiration 3600 and the clock at 1,000,000 ms, it is
        // 4,600,000. The same value is used as the exp claim, the sorted-set score and the hash
        // value.
        long expiredAt = System.currentTimeMillis() + properties.getExpiration() * 1000;
        String token = Jwts.builder()
                .setId(UUID.randomUUID().toString())
                .setSubject(userDetails.getUsername())
                .setIssuedAt(new Date())
                .setExpiration(new Date(expiredAt))
                .signWith(getKey())
                .compact();

        StringRedisTemplate redisTemplate = RedisTemplateFactory.getInstance().getStringRedisTemplate();
        String tokenCache = String.format("%s:jwt_token_white_list", authCacheProperties.getPrefix());
        String username2Token = String.format("%s:username_to_token_key:%s", authCacheProperties.getPrefix(), userDetails.getUsername());
        // The sorted set is shared by all users and scored by expiry. The hash, keyed for example
        // as example:username_to_token_key:alice, maps each of that user's tokens to its expiry.
        redisTemplate.opsForZSet().add(tokenCache, token, expiredAt);
        redisTemplate.opsForHash().put(username2Token, token, String.valueOf(expiredAt));
        return token;
    }

    /**
     * 从token中获取用户名，token校验失败时返回null
     *
     * @param token
     * @return
     */
    public String getUserNameFromToken(String token) {
        Claims claims = getClaimsFromToken(token);
        return null == claims ? null : claims.getSubject();
    }

    /**
     * 校验token：签名正确、用户名一致且未过期
     *
     * @param token
     * @param userDetails
     * @return
     */
    public boolean validateToken(String token, UserDetails userDetails) {
        Claims claims = getClaimsFromToken(token);
        // Parsing already fails on an expired token, so the date comparison repeats that check.
        return null != claims && userDetails.getUsername().equals(claims.getSubject())
                && claims.getExpiration().after(new Date());
    }

    private Claims getClaimsFromToken(String token) {
        try {
            return Jwts.parserBuilder().setSigningKey(getKey()).build().parseClaimsJws(token).getBody();
        } catch (JwtException | IllegalArgumentException e) {
            log.info("JWT格式验证失败:{}", e.getMessage());
            return null;
        }
    }

    private Key getKey() {
        // The key is rebuilt from the secret's UTF-8 bytes on every call; a secret shorter than 32
        // bytes is rejected.
        return Keys.hmacShaKeyFor(properties.getSecret().getBytes(StandardCharsets.UTF_8));
    }

    public void setProperties(JwtProperties properties) {
        this.properties = properties;
    }

    public void setAuthCacheProperties(AuthCacheProperties authCacheProperties) {
        this.authCacheProperties = authCacheProperties;
    }
}
