/*
 * Stores and reads cache values as plain text in Redis. setCacheObject writes String.valueOf of
 * the value with an expiry, and getCacheObject reads the text back and converts it to the
 * requested class with Spring's shared conversion service.
 */
package com.talnorel.common.redis.service;

import java.time.Duration;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Redis 缓存服务，值以纯文本保存
 */
@Component
public class RedisService
{
    @Autowired
    private StringRedisTemplate stringRedisTemplate;

    /**
     * 获得缓存的对象
     *
     * @param key 缓存键值
     * @param clazz 值的类型
     * @return 缓存键值对应的数据，不存在时为 null
     */
    public <T> T getCacheObject(final String key, final Class<T> clazz)
    {
        String value = stringRedisTemplate.opsForValue().get(key);
        // A missing key reads as null text, and text that cannot be converted to clazz makes the
        // conversion throw.
        return DefaultConversionService.getSharedInstance().convert(value, clazz);
    }

    /**
     * 缓存对象并设置有效时间
     *
     * @param key 缓存键值
     * @param value 缓存的值
     * @param timeout 有效时间
     */
    public <T> void setCacheObject(final String key, final T value, final Duration timeout)
    {
        // A null value is stored as the text "null", because String.valueOf turns null into that
        // word.
        stringRedisTemplate.opsForValue().set(key, String.valueOf(value), timeout);
    }
}
