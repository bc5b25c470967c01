package com.sina.sinavideo.interfaces.cache;

/**
 * 请求的缓存策略。
 */
public interface CachePolicy {
}
