/*
 * Adds no fields of its own; only what BaseData holds is carried.
 */
package com.sina.sinareader.common.model.json;

import com.sina.sinareader.common.model.BaseData;

public class DataCancleSubscribe extends BaseData {
	private static final long serialVersionUID = 590028829136493927L;
}
