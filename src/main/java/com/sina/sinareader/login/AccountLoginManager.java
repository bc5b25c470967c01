/*
 * Signs users in and out and keeps the chosen account in the local account table. A pass login
 * goes through sinaPassLoginListener, which stores the returned account and the HTTP client's
 * cookies and then starts a user-info request. A weibo login requests the weibo user directly.
 * Both user-info results arrive in userInfoListener, which marks the app account as a member,
 * saves and reloads it, and broadcasts the outcome. Each request id field holds the latest id of
 * its kind so that callbacks can drop other responses. Logout runs through a worker thread and
 * switches back to the stored guest row.
 */
package com.sina.sinareader.login;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.sinareader.SinaReaderApp;
import com.sina.sinareader.common.broadcast.BroadcastHelper;
import com.sina.sinareader.common.database.GuestDbHelper;
import com.sina.sinareader.common.model.Account;
import com.sina.sinareader.common.model.BlogUser;
import com.sina.sinareader.common.model.WeiboUserInfo;
import com.sina.sinareader.common.model.json.CommonData;
import com.sina.sinareader.common.model.json.DataBlogUserInfo;
import com.sina.sinareader.common.util.Logger;
import com.sina.sinareader.common.util.ToastUtil;
import com.sina.sinareader.common.util.WorkerThread;
import com.sina.sinareader.favourite.FavouriteManager;
import com.sina.sinareader.subscribe.SubscribeManager;
import com.sina.sinavideo.core.exception.ParseException;
import com.sina.sinavideo.interfaces.callback.RequestCallback;
import com.sina.sinavideo.interfaces.error.RequestError;
import com.sina.sinavideo.interfaces.model.IBaseModel;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public class AccountLoginManager {
  private static final String TAG = AccountLoginManager.class.getSimpleName();

  private BroadcastHelper actionReporter;

  private SQLiteDatabase accountDatabase;

  /**
   * Each of these ids is replaced by the next call to its entry method after the old request is
   * cancelled, so only the most recent request of a kind passes the id checks in the callbacks.
   */
  private int sinaPassRequestId; // 新浪通行证登录的请求ID

  private int weiboUserInfoRequestId; // 新浪微博第三方登录的请求ID

  private int cookiesRequestId; // 根据新浪微博的token请求cookies的请求ID

  private int userInfoRequestId; // 系统登录时的请求用户信息的请求ID

  private int logoutRequestId; // 系统退出登录时的请求ID

  private boolean lastUserIsGuest = false; // 是否是未登录用户，判断登录的时候是否需要同步本地库数据到服务端

  /**
   * Both the event bus and the writable cache database come from the application singleton, so the
   * singleton must have set them up before a manager is built.
   */
  public AccountLoginManager() {
    actionReporter = SinaReaderApp.getInstance().getEventBus();
    accountDatabase = SinaReaderApp.getInstance().cacheManager.getWritableDb();
  }

  // 新浪通行证机制
  private RequestCallback<IBaseModel> sinaPassLoginListener = new RequestCallback<IBaseModel>() {

    @Override
    public void onComplete(int requestId, IBaseModel base) {
      // Only the response to the latest pass login moves on to saving the account and fetching
      // user info; responses with any other id are dropped.
      if (requestId == sinaPassRequestId) {
        AccountLoginManager.this.fireSinapassLoginSuccess(requestId, base);
      }
    }

    @Override
    public void onFailure(int requestId, RequestError error) {
      // 登录失败,则默认登录用户仍为之前用户。判断是否在使用一般用户
      lastUserIsGuest = SinaReaderApp.getInstance().account.isGuest;
      if (requestId == sinaPassRequestId) {
        SinaReaderApp.getInstance().getRequestManager().removeCallback(this, requestId);
        Logger.error(TAG, "request to login sinapass failed : " + error.toString());
        Bundle bundle = new Bundle();
        String showMessage = "";
        // A parse error carries its own readable message, and other errors fall back to toString,
        // so the broadcast bundle and the toast always show the same text.
        if(error instanceof ParseException) {
          showMessage = ((ParseException)error).getMessage();
          bundle.putString("message", ((ParseException)error).getMessage());
        } else {
          showMessage = error.toString();
          bundle.putString("message", error.toString());
        }
        bundle.putInt("request_id", requestId);
        // Code 2 on request_login_action marks failure; the success path in userInfoListener sends
        // 1 on the same action.
        actionReporter.sendWithBundle("request_login_action", 2, bundle);
        // A toast is shown only when there is text, so an empty message shows no toast.
        if(!TextUtils.isEmpty(showMessage)) {
          ToastUtil.showShortText(SinaReaderApp.getInstance(), showMessage);
        }
      }
    }
  };

  // 个人信息请求回调（新浪通行证与新浪微博第三方机制）
  private RequestCallback<IBaseModel> userInfoListener = new RequestCallback<IBaseModel>() {

    @Override
    public void onComplete(int requestId, IBaseModel model) {
      // The guest flag is read before either branch below sets it to false, so it describes the
      // user as they were before this login.
      lastUserIsGuest = SinaReaderApp.getInstance().account.isGuest;
      Logger.error(TAG, "last login user is guest? " + lastUserIsGuest);
      if(requestId == userInfoRequestId) {
        SinaReaderApp.getInstance().getRequestManager().removeCallback(this, requestId);
        if (model != null && model instanceof DataBlogUserInfo) {
          BlogUser blogUser = ((DataBlogUserInfo)model).data;
          SinaReaderApp.getInstance().account.setGuest(false);
          SinaReaderApp.getInstance().account.setLoginType(Account.LOGIN_TYPE_SINAPASS);
          SinaReaderApp.getInstance().account.setBlogUser(blogUser);
          Account account = SinaReaderApp.getInstance().account;
          // The account is saved and its uid recorded as the last login, and then the app reloads
          // the account by that uid, so the in-memory account is rebuilt from the stored row.
          saveAccount(SinaReaderApp.getInstance().account);
          SinaReaderApp.getInstance().settings.setAccountLastLoginUid(account.uid);
          SinaReaderApp.getInstance().loadAccount(account.uid);
          SinaReaderApp.getInstance().requestDau();
          actionReporter.send("request_login_action", 1);
          Bundle bundle = new Bundle();
          // When this info request followed a pass login, listeners get back the id that
          // loginBySinaPass returned to them; a direct fetchUserInfo call reports its own id. For
          // example, pass id 7 followed by info id 9 reports 7.
          bundle.putInt("request_id", sinaPassRequestId != 0 ? sinaPassRequestId : userInfoRequestId);
          actionReporter.sendWithBundle("request_accountinfo_action", 1, bundle);
          // Clearing the pass id means a later direct fetchUserInfo result reports its own id
          // instead of a stale login id.
          sinaPassRequestId = 0;
          Logger.info(TAG, "request to get sinapass userInfo success");
        }
      }else if(requestId == weiboUserInfoRequestId) {
        SinaReaderApp.getInstance().getRequestManager().removeCallback(this, requestId);
        if(model != null && model instanceof WeiboUserInfo) {
          WeiboUserInfo weiboUserInfo = (WeiboUserInfo)model;
          SinaReaderApp.getInstance().account.setGuest(false);
          SinaReaderApp.getInstance().account.setLoginType(Account.LOGIN_TYPE_WEIBO);
          // The nick comes from the weibo show name, the same value saveAccount writes to the nick
          // column for weibo logins.
          SinaReaderApp.getInstance().account.nick = weiboUserInfo.getShowName();
          SinaReaderApp.getInstance().account.setWeiboUser(weiboUserInfo);
          Account account = SinaReaderApp.getInstance().account;
          saveAccount(SinaReaderApp.getInstance().account);
          SinaReaderApp.getInstance().settings.setAccountLastLoginUid(account.uid);
          SinaReaderApp.getInstance().loadAccount(account.uid);
          actionReporter.send("request_login_action", 1);
          Bundle bundle = new Bundle();
          // The weibo path always reports its own request id, because no earlier login request
          // leads into it.
          bundle.putInt("request_id", weiboUserInfoRequestId);
          actionReporter.sendWithBundle("request_accountinfo_action", 1, bundle);
          sinaPassRequestId = 0;
          Logger.info(TAG, "request to get weibo userInfo success");
        }
      }
      // Sync runs only when a guest becomes a member. A member logging in again does not sync, and
      // neither does a response of the wrong type, because that leaves the guest flag unchanged.
      boolean bSyncGuestData = lastUserIsGuest && !(SinaReaderApp.getInstance().account.isGuest);
      if(bSyncGuestData) {
        Logger.debug(TAG, "login complete and start sync data !!!");
        // 从guest库中取数据订阅
        GuestDbHelper dbHelper = GuestDbHelper.getInstance(SinaReaderApp.getInstance());
        SQLiteDatabase db =  dbHelper.getWritableDb();
        // Subscriptions and favourites are read from the separate guest database, and its helper
        // is closed before any server request is started.
        ArrayList list = new ArrayList(SubscribeManager.loadAllSubscribed(db));
        List favlist = FavouriteManager.queryAllFavourites(db);
        dbHelper.close();
        if(!list.isEmpty()) {//取出订阅列表，通知服务器同步添加订阅
          Logger.debug(TAG, "get guest subList size "+list.size()+", befource sync data !!");
          SinaReaderApp.getInstance().guestSubscribeManager.requestSubscribe(list, 1);
        }
        if(!favlist.isEmpty()) {//取出收藏列表，通知服务器同步添加收藏
          Logger.debug(TAG, "get guest favlist size "+favlist.size()+", befource sync data !!");
          SinaReaderApp.getInstance().favouriteManager.addFavouriteGroup(favlist);
        }
      }
     // The guest subscription cache is reloaded after every completion, including responses whose
     // id matched neither branch.
     SinaReaderApp.getInstance().guestSubscribeManager.reloadCache();
    }

    @Override
    public void onFailure(int requestId, RequestError error) {
      // Any user-info failure, whatever its id, sets the app to guest and clears the access token.
      // When no guest row exists, the uid and login type stay as they were even though the guest
      // flag is now set.
      SinaReaderApp.getInstance().getRequestManager().removeCallback(this, requestId);
      SinaReaderApp.getInstance().account.setGuest(true);
      SinaReaderApp.getInstance().settings.setAccessToken(null);
      String userId = getGuestUid();
      if (!TextUtils.isEmpty(userId)) {
        SinaReaderApp.getInstance().account.setUid(userId);
        SinaReaderApp.getInstance().account.setLoginType(Account.LOGIN_TYPE_GUEST);
      }
      // Failures report the same request id as success does: the pass login id if one is pending,
      // otherwise the user-info id.
      if( userInfoRequestId == requestId ) {
        Bundle bundle = new Bundle();
        bundle.putInt("request_id", sinaPassRequestId != 0 ? sinaPassRequestId : userInfoRequestId);
        bundle.putString("message", error.toString());
        actionReporter.sendWithBundle("request_accountinfo_action", 2, bundle);
        Logger.error(TAG, "request to get sinapass userInfo failed " + error.toString());
      }else if(requestId == weiboUserInfoRequestId) {
        Bundle bundle = new Bundle();
        bundle.putInt("request_id", weiboUserInfoRequestId);
        bundle.putString("message", error.toString());
        actionReporter.sendWithBundle("request_accountinfo_action", 2, bundle);
        Logger.error(TAG, "request to get weibo userInfo failed " + error.toString());
      }
    }
  };

  // 新浪微博机制中将微博token换取cookies的回调
  private RequestCallback<IBaseModel> cookiesListener = new RequestCallback<IBaseModel>() {

    @Override
    public void onComplete(int requestId, IBaseModel base) {
      // Only a CommonData response to the latest cookie request counts. The cookies are read from
      // the shared HTTP client's store, not from the response body.
      if( requestId == cookiesRequestId && base != null && base instanceof CommonData) {
        Bundle bundle = new Bundle();
        bundle.putInt("request_id", cookiesRequestId);

        CookieStore cs = SinaReaderApp.getInstance().getHttpClient().getCookieStore();
        if(cs != null) {
          CookieDBManager manager = CookieDBManager.getInstance();
          // The cookies are stored under the current app account uid, so that account must be set
          // before this response arrives.
          manager.saveCookies(SinaReaderApp.getInstance().account.uid, cs.getCookies().toArray(new Cookie[cs.getCookies().size()]));
        }
        // Code 3 marks success on request_cookies_by_token, while the failure path sends 2.
        actionReporter.sendWithBundle("request_cookies_by_token", 3, bundle);
        CommonData cookiesData = (CommonData)base;
        Logger.info(TAG, "request cookies success " + cookiesData.getData());
      }
    }

    @Override
    public void onFailure(int requestId, RequestError error) {
      if( requestId == cookiesRequestId) {
        Logger.error(TAG, "request cookies failed : " + error.toString());
        // A failed exchange discards the stored access token, so the weibo login has to be
        // repeated.
        SinaReaderApp.getInstance().settings.setAccessToken(null);
        actionReporter.send("request_cookies_by_token", 2);
      }
    }
  };

  /** 注销的回调 */
  private RequestCallback<IBaseModel> logoutListener = new RequestCallback<IBaseModel>() {

    @Override
    public void onComplete(int requestId, IBaseModel base) {
      // 注销成功，需要删掉当前用户，变为一般用户
      SinaReaderApp.getInstance().getRequestManager().removeCallback(this, requestId);
      // Unlike the other callbacks, success switches to the guest user for any request id; only
      // clearing the login state is limited to the latest logout id.
      SinaReaderApp.getInstance().account.setGuest(true);
      String uid = getGuestUid();
      Logger.debug(TAG, "request to logout success, get last guest user id : " + uid);
      SinaReaderApp.getInstance().settings.setAccountLastLoginUid(uid);
      SinaReaderApp.getInstance().loadAccount(uid);
      // The stored guest uid drives the account load and the cookie sync; when there is no guest
      // row, getGuestUid returns null and null is passed on.
      SinaReaderApp.getInstance().syncCookies(uid);
      if(requestId == logoutRequestId) {
        SinaReaderApp.getInstance().settings.clearLoginState();
      }
      // 重新加载未登录用户的订阅信息
      SinaReaderApp.getInstance().guestSubscribeManager.reloadCache();
      Bundle bundle = new Bundle();
      bundle.putInt("request_id", requestId);
      actionReporter.sendWithBundle("request_logout_action", 1, bundle);
    }

    @Override
    public void onFailure(int requestId, RequestError error) {
      SinaReaderApp.getInstance().getRequestManager().removeCallback(this, requestId);
      Logger.error(TAG, "request to logout failed : " + error.toString());
      Bundle bundle = new Bundle();
      // The message rule matches pass login failures: a parse error's own message, otherwise the
      // error's toString.
      if(error instanceof ParseException) {
        bundle.putString("message", ((ParseException)error).getMessage());
      } else {
        bundle.putString("message", error.toString());
      }
      bundle.putInt("request_id", requestId);
      actionReporter.sendWithBundle("request_logout_action", 2, bundle);
    }
  };

  /** 新浪通行证登录入口 */
  public final int loginBySinaPass(String userName, String psw) {
    // Credentials and fixed client fields make up the form for the SSO request, and
    // sinaPassLoginListener receives the reply.
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("username", userName);
    params.put("password", psw);
    params.put("proj", "1");
    params.put("ivalue", "AndroidSinaReader");
    params.put("returntype", "TEXT");
    // The previous pass login is cancelled before the new id is stored, so a late reply to it no
    // longer matches the id check.
    SinaReaderApp.getInstance().getRequestManager().cancelRequest(sinaPassRequestId);
    sinaPassRequestId = SinaReaderApp.getInstance().getRequestManager().ssoLogin(params, sinaPassLoginListener);
    return sinaPassRequestId;
  }

  /** 注销操作,将用户清除,修改为匿名用户,并将未登录用户的订阅信息重新读取显示**/
  public final void logout() {
    // The switch to guest runs in the WorkerThread's onStart, and the success broadcast runs in
    // onComplete; no server logout request is made on this path.
    new WorkerThread(new WorkerThread.WorkerCallback() {
      @Override
      public final void onStart() {
        SinaReaderApp.getInstance().account.setGuest(true);
        SinaReaderApp.getInstance().account.setLoginType(Account.LOGIN_TYPE_GUEST);
        String uid = getGuestUid();
        if(!TextUtils.isEmpty(uid)) {
          Logger.debug(TAG, "request to logout success, get last guest user id : " + uid);
        } else {
          // With no guest row, the empty string is used so later calls receive "" rather than
          // null, and a fresh guest account replaces the signed-out one (no old uid or nick).
          uid = "";
          SinaReaderApp.getInstance().account = new Account();
        }
        // The guest uid is recorded as the last login before the account, cookies and login state
        // are reset to match it.
        SinaReaderApp.getInstance().settings.setAccountLastLoginUid(uid);
        SinaReaderApp.getInstance().loadAccount(uid);
        SinaReaderApp.getInstance().syncCookies(uid);
        SinaReaderApp.getInstance().settings.clearLoginState();
        // 重新加载未登录用户的订阅信息
        SinaReaderApp.getInstance().guestSubscribeManager.reloadCache();
      }
      @Override
      public final void onComplete() {
        Bundle bundle = new Bundle();
        // The bundle carries no request_id, unlike logoutListener's broadcast, because no request
        // was sent.
        actionReporter.sendWithBundle("request_logout_action", 1, bundle);
      }
    }).start();
  }

  /**
   * The reply goes to userInfoListener, and the new id replaces userInfoRequestId so that replies
   * to older requests fall through.
   */
  public final int fetchUserInfo(String uid) {
    HashMap<String, String> params = new HashMap<String, String>();
    params.put("login_uid", uid);
    SinaReaderApp.getInstance().getRequestManager().cancelRequest(userInfoRequestId);
    userInfoRequestId = SinaReaderApp.getInstance().getRequestManager().getBlogUserInfo(params, userInfoListener);
    return userInfoRequestId;
  }

  // 新浪微博登录入口
  public final int loginByWeibo(String uid, String accessToken) {
    SinaReaderApp.getInstance().getRequestManager().cancelRequest(weiboUserInfoRequestId);
    // Weibo and pass user-info replies share userInfoListener, which tells them apart by comparing
    // against these two id fields.
    weiboUserInfoRequestId = SinaReaderApp.getInstance().getRequestManager().getUserShow(uid, accessToken, userInfoListener);
    return weiboUserInfoRequestId;
  }

  /** 根据token获取cookies入口 */
  public final int requestCookiesByToken(String accessToken, String did, String device) {
    SinaReaderApp.getInstance().getRequestManager().cancelRequest(cookiesRequestId);
    // cookiesListener checks replies against this id, so only the latest token exchange saves
    // cookies.
    cookiesRequestId = SinaReaderApp.getInstance().getRequestManager().requestCookies(accessToken, did, device, cookiesListener);
    return cookiesRequestId;
  }

  /**
   * Writes one row per uid inside a transaction: a query checks whether the uid is stored, and
   * then the row is updated or inserted. Any exception is printed and the transaction ends without
   * being marked successful, so it rolls back.
   */
  public final void saveAccount(Account account) {
    accountDatabase.beginTransaction();
    try {
      ContentValues values = new ContentValues();
      values.put("username", account.username);
      values.put("uid", account.uid);
      values.put("gsid", account.gsid);
      values.put("login_type", account.login_type);
      values.put("is_guest", account.isGuest);
      // Nick is written only for pass and weibo logins, so saving a guest leaves any stored nick
      // in place on update.
      if(account.login_type == Account.LOGIN_TYPE_SINAPASS) {
        values.put("nick", account.nick);
      }else if(account.login_type == Account.LOGIN_TYPE_WEIBO) {
        values.put("nick", account.weiboUser.getShowName());
      }
      // Avatar, blog and image columns are written only when those objects exist, so an update
      // keeps the old values for parts that are absent.
      if(account.weiboUser != null) {
        values.put("weibo_avatar_small_url", account.weiboUser.getProfile_image_url());
        values.put("weibo_avatar_large_url", account.weiboUser.getAvatar_large());
        values.put("weibo_avatar_hd_url", account.weiboUser.getAvatar_hd());
        values.put("blog_url", account.weiboUser.getBlogUrl());
      }
      if(account.blogUser != null) {
        values.put("isOpenBLog", account.blogUser.isOpenBLog);
        values.put("userimage",  account.blogUser.userimage);
      }
      Cursor c = accountDatabase.query("account", null, "uid=?", new String[] {account.getUid()}, null, null, null);
      // For example, a second login with uid 123 updates that row in place, while a first login
      // inserts a new row.
      if(c.getCount() > 0) {
        accountDatabase.update("account", values, "uid=?", new String[]{account.getUid()});
      } else {
        accountDatabase.insert("account",null,values);
      }
      c.close();
      accountDatabase.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      accountDatabase.endTransaction();
    }
    Logger.info(TAG, "add user info success! and is guest : " + account.isGuest);
  }

  /**
   * Returns null when no row has this uid. Otherwise it builds an Account with a fresh BlogUser
   * and WeiboUserInfo, filled only from stored columns, so any field that is not stored keeps its
   * default.
   */
  public final Account loadAccount(String uid) {
    Account account = null;
    Cursor c = accountDatabase.query("account", null, "uid=?", new String[] {uid}, null, null, null);
    if (c.moveToFirst()) {
      account = new Account();
      account.username = c.getString(c.getColumnIndex("username"));
      account.nick = c.getString(c.getColumnIndex("nick"));
      account.uid = c.getString(c.getColumnIndex("uid"));
      account.gsid = c.getString(c.getColumnIndex("gsid"));
      account.login_type = c.getInt(c.getColumnIndex("login_type"));
      // Any non-zero is_guest value reads as true.
      account.isGuest = c.getInt(c.getColumnIndex("is_guest")) == 0 ? false : true;
      
      BlogUser blogUser = new BlogUser();
      blogUser.userimage = c.getString(c.getColumnIndex("userimage"));
      blogUser.isOpenBLog= c.getInt(c.getColumnIndex("isOpenBLog"));
      account.setBlogUser(blogUser);
      
      WeiboUserInfo weiboUser = new WeiboUserInfo();
      weiboUser.setProfile_image_url(c.getString(c.getColumnIndex("weibo_avatar_small_url")));
      weiboUser.setAvatar_hd(c.getString(c.getColumnIndex("weibo_avatar_hd_url")));
      weiboUser.setAvatar_large(c.getString(c.getColumnIndex("weibo_avatar_large_url")));
      weiboUser.setBlogUrl(c.getString(c.getColumnIndex("blog_url")));
      account.setWeiboUser(weiboUser);
    }
    c.close();
    return account;
  }

  /**
   * Returns the uid of the first row whose login_type is the guest type, or null when no such row
   * exists.
   */
  public final String getGuestUid() {
    String uid = null;
    Cursor c = accountDatabase.query("account", null, "login_type=?", new String[] {String.valueOf(Account.LOGIN_TYPE_GUEST)}, null, null, null);
    if (c.moveToFirst()) {
      uid = c.getString(c.getColumnIndex("uid"));
      c.close();
    }
    return uid;
  }
  
  /**
   * Writes only the uid, token and expiry to the account row: an update keeps the other columns,
   * and an insert leaves them empty. This write runs without a transaction.
   */
  public final void saveWeiboToken(Oauth2AccessToken token) {
    Logger.debug(TAG, "save weibo Oauth2AccessToken uid : " + token.getUid());
    Cursor c = accountDatabase.query("account", null, "uid=?", new String[]{token.getUid()}, null, null, null);
    ContentValues values = new ContentValues();
    values.put("uid", token.getUid());
    values.put("weibo_access_token", token.getToken());
    // The expiry is stored as the token's long expiry time, and loadWeiboToken reads it back with
    // getLong.
    values.put("weibo_token_expire_date", token.getExpiresTime());
    if(c.getCount() > 0) {
      accountDatabase.update("account", values, "uid=?", new String[]{token.getUid()});
    } else {
      accountDatabase.insert("account",null,values);
    }
    c.close();
  }
  
  /**
   * Returns null for an empty or null uid or when no row exists; otherwise it returns a token
   * built from the stored columns.
   */
  public final Oauth2AccessToken loadWeiboToken(String uid) {
    Oauth2AccessToken oauth2AccessToken = null;
    if(!TextUtils.isEmpty(uid)) {
      Cursor c = accountDatabase.query("account", null, "uid=?", new String[] {uid}, null, null, null);
      try {
        if(c != null && c.getCount() > 0) {
          if (c.moveToFirst()) {
            oauth2AccessToken = new Oauth2AccessToken();
            oauth2AccessToken.setUid(uid);
            oauth2AccessToken.setToken(c.getString(c.getColumnIndex("weibo_access_token")));
            oauth2AccessToken.setExpiresTime(c.getLong(c.getColumnIndex("weibo_token_expire_date")));
          }
        }
      } finally {
        if(c != null) {
          c.close();
        }
      }
    }
    return oauth2AccessToken;
  }

/******************  通知操作 START  ********************/

  /**
   * 触发sina通行证登录，发送通知，通知执行相应操作，这里是执行的获取用户信息
   */
  private void fireSinapassLoginSuccess(int requestCode, IBaseModel baseModel) {
    // 1先判断一下baseModel是不是空，空就直接退出了
    if (baseModel == null || baseModel instanceof Account == false) return;

    // 2如果传进来的baseModel不是空，就获取里面的Account
    Account account = (Account) baseModel;

    // 3得到Account后，进行必要操作，登录成功，保存Cookie
    SinaReaderApp.getInstance().account = account;
    // Cookies are saved under the new uid before the info request starts, so they are on record
    // even if that request fails.
    final CookieStore cs = SinaReaderApp.getInstance().getHttpClient().getCookieStore();
    if(cs != null) {
      CookieDBManager manager = CookieDBManager.getInstance();
      manager.saveCookies(account.uid, cs.getCookies().toArray(new Cookie[cs.getCookies().size()]));
    }

    Logger.info(TAG, "request to get sinapass user info...");
    // 4取得个人信息
    userInfoRequestId = fetchUserInfo(SinaReaderApp.getInstance().account.uid);
  }
  
/*********************** 通知操作  END  *****************************/
}
