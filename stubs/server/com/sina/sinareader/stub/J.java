/*
 * Builds ordered maps for replies and writes them with fastjson, keeping null values and writing
 * repeated objects in full rather than as references.
 */
package com.sina.sinareader.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in web API (test support): small JSON helpers. Objects keep their key order, which matters
 * where a client checks the start of the text (the Weibo status reply must begin with
 * {"created_at").
 */
final class J {
    private J() {
    }

    /** An ordered object from key/value pairs: obj("a", 1, "b", "x"). */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put(String.valueOf(kv[i]), kv[i + 1]);
        }
        return m;
    }

    static List<Object> list() {
        return new ArrayList<Object>();
    }

    /** The usual blog API envelope {"code":..,"msg":..} plus any further pairs. */
    static Map<String, Object> reply(String code, String msg, Object... kv) {
        Map<String, Object> m = obj("code", code, "msg", msg);
        m.putAll(obj(kv));
        return m;
    }

    static Map<String, Object> ok(Object data) {
        return reply("0", "ok", "data", data);
    }

    static Map<String, Object> error(String code, String msg) {
        return reply(code, msg);
    }

    /**
     * Compact JSON, no spaces, so an empty list is written "data":[] as the app's parsers look
     * for it.
     */
    static String write(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue);
    }
}
