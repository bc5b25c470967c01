package com.sina.sinavideo.interfaces.model;

/**
 * 数据模型标记接口，所有解析结果都实现它。
 */
public interface IBaseModel {
}
