/*
 * Keeps the two Redis templates in one shared, eagerly created instance, so classes that are not
 * Spring beans, such as the token utility, can reach Redis through getInstance(). The setters must
 * run before any getter is used; until then both getters return null.
 */
package com.jk.project.security.cache.redis;

import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * redis模板持有者，由CommonSecurityConfig在启动时注入
 */
public class RedisTemplateFactory {

    /**
     * Created when the class initializes, so every caller shares the same two fields.
     */
    private static final RedisTemplateFactory INSTANCE = new RedisTemplateFactory();

    private StringRedisTemplate stringRedisTemplate;

    /**
     * key、value、hash key、hash value均按字符串读写，与StringRedisTemplate一致
     */
    private RedisTemplate<String, Object> redisTemplate;

    private RedisTemplateFactory() {
    }

    public static RedisTemplateFactory getInstance() {
        return INSTANCE;
    }

    public StringRedisTemplate getStringRedisTemplate() {
        return stringRedisTemplate;
    }

    public void setStringRedisTemplate(StringRedisTemplate stringRedisTemplate) {
        this.stringRedisTemplate = stringRedisTemplate;
    }

    public RedisTemplate<String, Object> getRedisTemplate() {
        return redisTemplate;
    }

    public void setRedisTemplate(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }
}
