/*
 * Base for response parsers that read an HTTP entity as text and hand it to a subclass's parseJson
 * to build the result model. The text is decoded with the charset named in the Content-Type
 * header, UTF-8 otherwise, either directly or through a GZIP stream. The raw text is also appended
 * to the caller's StringBuilder, and IllegalStateException or fastjson JSONException from parsing
 * are rethrown as ParseException after logging the content.
 */
package com.sina.sinavideo.core.parser;

import android.text.TextUtils;

import com.alibaba.fastjson.JSONException;
import com.sina.sinavideo.core.exception.InternalException;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.interfaces.http.parser.ResponseParser;
import com.sina.sinavideo.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 内置的 JSON 类型返回值数据解析基类
 * 
 * 
 * @param <T> 返回数据模型类型
 */
public abstract class JsonResponseParser<T> implements ResponseParser<T>
{
	/**
	 * The content is appended to builder before parsing, so the caller keeps the raw text even
	 * when parseJson throws; the entity is consumed in every case.
	 */
	@Override
	public final T parse(HttpEntity entity, StringBuilder builder)
	        throws IOException, ParseException, InternalException, JSONException
	{
		String content = null;
		try {
			content = getResponseContent(entity);
			builder.append(content);
			return parseJson(content);
		}
		catch (IllegalStateException e) {
			
			Logger.error("FastJsonParser", "IllegalStateException content [" + content + "]");
			throw new ParseException(e);
		}
		catch (JSONException e) {

			Logger.error("FastJsonParser", "JSONException content [" + content + "]");
			throw new ParseException(e, content);
		}
		finally {
			entity.consumeContent();
		}
	}

	/**
	 * Lines are appended without their line breaks, so the text handed to parseJson has them
	 * removed.
	 */
	@Override
	public final T parseGzip(HttpEntity entity, StringBuilder builder) throws IOException,
	        ParseException, InternalException, JSONException
	{
		String charset = getCharset(entity.getContentType().toString());
		
		Logger.debug("FastJsonParser", "parseGzip --- charset = " + charset);
		BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(
		        entity.getContent()), charset));
		String line;
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}
		try {
			return parseJson(builder.toString());
		}
		catch (IllegalStateException e) {
			Logger.error("FastJsonParser", "IllegalStateException content [" + builder.toString() + "]");
			throw new ParseException(e);
		}
		catch (JSONException e) {
			Logger.error("FastJsonParser", "JSONException content [" + builder.toString() + "]");
			throw new ParseException(e, builder.toString());
		}
		finally {
			entity.consumeContent();
		}
	}

	public abstract T parseJson(String content) throws JSONException, IOException, ParseException,
	        InternalException;

	/**
	 * Takes everything after "charset=" as the charset, for example "text/html; charset=GBK" gives
	 * "GBK"; an empty header, no marker or an empty value gives UTF-8.
	 */
	private static String getCharset(String contentType)
	{   
		if (TextUtils.isEmpty(contentType)) {
			return HTTP.UTF_8;
		}
		final String charsetKey = "charset=";
		
		int start = contentType.indexOf(charsetKey);
		if (start >= 0) {
			String charset = contentType.substring(start + charsetKey.length()).trim();
			if (charset.length() > 0)
				return charset;
		}
		return HTTP.UTF_8;
	}

	public static String getResponseContent(HttpEntity entity) throws JSONException, IOException
	{
		String charset = getCharset(entity.getContentType().toString());
		
		Logger.debug("FastJsonParser", "getResponseContent --- charset = " + charset);
		return EntityUtils.toString(entity, charset);
	}

	/**
	 * Decompresses and joins lines without separators like parseGzip, but neither parses the text
	 * nor consumes the entity.
	 */
	public static String getResponseContentGZip(HttpEntity entity)
	        throws UnsupportedEncodingException, IllegalStateException, IOException
	{
		StringBuilder builder = new StringBuilder();
		String charset = getCharset(entity.getContentType().toString());
		
		Logger.debug("FastJsonParser", "getResponseContentGZip --- charset = " + charset);
		BufferedReader reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(
		        entity.getContent()), charset));
		String line;
		while ((line = reader.readLine()) != null) {
			builder.append(line);
		}
		return builder.toString();
	}

}
