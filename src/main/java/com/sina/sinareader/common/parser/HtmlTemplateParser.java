/*
 * Reads the HTML-template update response into DataHtmlTemplate, telling a changed template from
 * an unchanged one. With code "0" it maps the "result" member if present. Otherwise "is_modify"
 * decides between mapping the whole object and returning an empty model with is_modify 0 and null
 * data. Any other code, or an empty body, returns null without throwing.
 */
package com.sina.sinareader.common.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.sina.sinareader.common.model.json.DataHtmlTemplate;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.core.parser.JsonResponseParser;

import java.io.IOException;

/**
 * @Title: HtmlTemplateParser.java
 * @Package com.sina.sinareader.common.net.parser
 * @Description: HTML模板解析类
 */
public final class HtmlTemplateParser extends JsonResponseParser {

    @Override
    public final Object parseJson(String jsonStr) throws JSONException, IOException, ParseException, InternalException {
        DataHtmlTemplate dataObj = null;
        // Logs the body before the empty check, so null and empty responses are logged too.
        Logger.debug("HtmlTemplateParser","json return : " + jsonStr);
        if(!TextUtils.isEmpty(jsonStr)) {
            JSONObject jsonObjParent = JSON.parseObject(jsonStr);
            if(jsonObjParent != null) {
                String code = jsonObjParent.getString("code");
                if(code.equals("0")) {
                    if(jsonObjParent.containsKey("result")) {
                        dataObj = JSON.parseObject(jsonObjParent.getString("result"), DataHtmlTemplate.class) ;
                    }
                    // 根据是否需要更新，来判断
                    else {
                        // getIntValue yields 0 when the key is missing, so a body without
                        // "is_modify", or with any value other than 1, takes the unchanged branch.
                        // For example, {"code":"0","is_modify":1,...} is mapped in full, while
                        // {"code":"0"} yields is_modify 0 and data null.
                        int is_modify = jsonObjParent.getIntValue("is_modify");
                        if(is_modify == 1)
                        {
                            // 需要更新
                            dataObj = JSON.toJavaObject(jsonObjParent,DataHtmlTemplate.class );
                        }
                        else {
                            // 不需要更新
                            dataObj= new DataHtmlTemplate();
                            dataObj.is_modify = 0;
                            dataObj.data = null;
                        }
                    }
                }
            }
        }

        return dataObj;
    }

}
