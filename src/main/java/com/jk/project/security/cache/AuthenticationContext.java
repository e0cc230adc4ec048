/*
 * Stores and reads JSON values in Redis through the shared StringRedisTemplate held by
 * RedisTemplateFactory. finalGet returns null while that template is unset. finalGet looks a key
 * up and parses the stored JSON into the requested class. finalPutWithExpiredMillisecond
 * serializes a value with fastjson and writes it either with no expiry or with a millisecond TTL.
 */
package com.jk.project.security.cache;

import com.alibaba.fastjson.JSON;
import com.jk.project.security.cache.redis.RedisTemplateFactory;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 客户端认证容器（提供类缓存，如redis）
 *
 */
public class AuthenticationContext {

	private static final Logger log = LoggerFactory.getLogger(AuthenticationContext.class);
	
	/**
	 * Returns null, without throwing, when the template is missing, the key is empty, or the key
	 * is absent or holds an empty string; otherwise fastjson maps the JSON onto clazz.
	 */
	public <T> T finalGet(String realKey, Class<T> clazz) {
		StringRedisTemplate redisTemplate = RedisTemplateFactory.getInstance().getStringRedisTemplate();
		if (null == redisTemplate) {
			return null;
		}
		    	 		
    	if (StringUtils.isEmpty(realKey)) {
		    log.warn("get operation key can not be null, now return null");
			return null;
		}
		
    	String json = redisTemplate.opsForValue().get(realKey);
		
		if(StringUtils.isEmpty(json)) {
		    log.warn("cache value is null, now return null");
			return null;
		}
		
		return JSON.parseObject(json, clazz);
	}
    
    /**
     * Returns true only when the Redis write completes. A null value returns false before
     * serializing, and any exception raised by the write is logged and turns into false.
     */
    public boolean finalPutWithExpiredMillisecond(String realKey, Object value, final Long expiredMilliseconds){
    	StringRedisTemplate redisTemplate = RedisTemplateFactory.getInstance().getStringRedisTemplate();

    	boolean isPutOk = false;
    	
    	if (value == null) {
            log.warn(" operation value can not be null for key-->{},now return false",realKey);
            return isPutOk;
        }
    	String jsonValue = JSON.toJSONString(value);
    	    	
    	try {
        	if(log.isDebugEnabled()){
            	log.debug(" operation choose {} for key-->{}, expire milliseconds-->{}s", "new Object[]{JedisUtil.getHostInfoFromJedis(this.jedis)",realKey,expiredMilliseconds);	        		
        	}

    		// A null, zero or negative expiry stores the key with no TTL; for example, 1500 keeps
    		// it for 1.5 seconds.
    		if(null == expiredMilliseconds || expiredMilliseconds < 1) {
    			//永久存储
    			redisTemplate.opsForValue().set(realKey, jsonValue);
    		}else {
    			//毫秒级过期
    			redisTemplate.opsForValue().set(realKey, jsonValue, expiredMilliseconds, TimeUnit.MILLISECONDS);
    		}	
    		isPutOk = true;
    	}catch(Exception e) {
    		log.error(" operation  error ,choose {} for key {}","new Object[]{JedisUtil.getHostInfoFromJedis(this.jedis)",realKey,e);
    	}
    	return isPutOk;
    }
}
