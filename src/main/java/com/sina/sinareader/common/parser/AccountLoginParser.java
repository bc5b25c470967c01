/*
 * Turns a login response body into an Account. On retcode "0" it maps either the "result" member
 * or the whole object. On any other retcode it reports a statistics event and throws
 * ParseException. An empty body, or one that parses to null, yields null instead of an exception.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import app.report.StatReporter;
import com.sina.sinareader.common.model.Account;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;

import java.io.IOException;

/**
 * 平台帐号登录接口
 */
public final class AccountLoginParser extends JsonResponseParser {
    @Override
    public final Object parseJson(String jsonStr)
            throws JSONException, IOException, ParseException, InternalException {
        Account account = null;
        if (!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonObject = JSON.parseObject(jsonStr);
            if (jsonObject != null) {
                String errorCode = jsonObject.getString("retcode");
                // Success is keyed on "retcode", not on the "code" field that the other parsers in
                // this package read.
                if (errorCode.equals("0")) {
                    if(jsonObject.containsKey("result")) {
                        account = JSON.parseObject(jsonObject.getString("result"), Account.class);
                    }
                    else {
                        account = JSON.toJavaObject(jsonObject, Account.class);
                    }
                }
                else {
                    // The event is reported before the throw, so every failed login is counted
                    // whatever message the exception carries.
                    StatReporter.report("READ_Login_Error", "READ_Login_Error", "error_code", errorCode);
                    // For these four codes the exception message is the bare code rather than the
                    // server's "reason". A caller can therefore compare the message against the
                    // code, for example a message equal to "5024".
                    if(errorCode.equals("4049") || errorCode.equals("2070") || errorCode.equals("5024") || errorCode.equals("5025")) {
                        throw new ParseException(errorCode);
                    }
                    else {
                        throw new ParseException(jsonObject.getString("reason"));
                    }
                }
            }
        }
        return account;
    }
}
