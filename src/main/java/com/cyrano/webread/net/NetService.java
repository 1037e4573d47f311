/*
 * Wraps each call to the remote service as a background request. A public method fills a Param,
 * serializes it to JSON with Gson, and sends it as the single form field "param". It hands the
 * URL, that field, an optional cache key and the caller's callback to a new NetTask. NetTask runs
 * off the UI thread: it answers from CacheService when a key is given and a stored entry exists,
 * and otherwise posts through HttpConManager if any network is connected. On the UI thread it
 * reports problems through the shared errorMsg and passes the JSON to the callback, then starts a
 * CacheThread refresh for answers that came from cache.
 */
package com.cyrano.webread.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cyrano.webread.db.CacheService;
import com.cyrano.webread.model.Param;
import com.cyrano.webread.utils.ErrorMessage;
import com.cyrano.webread.utils.GlobalUtil;
import com.cyrano.webread.utils.MessageToast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装网络请求
 */
public class NetService {
    /**
     * NetTask uses this in the background for connectivity checks, and takes its application
     * context when opening CacheService.
     */
    private Context context;
    /**
     * Shared by every NetTask started from this instance; onPostExecute puts the user-facing text
     * here when no network is found or the reply carries error_msg.
     */
    private ErrorMessage errorMsg;
    private MessageToast messageToast;
    Toast toast;

    /**
     * Each NetService builds its own ErrorMessage and MessageToast pair, so messages set by one
     * instance's tasks go only to that instance's toast helper.
     */
    public NetService(Context context) {
        this.context = context;
        this.errorMsg = new ErrorMessage();
        this.messageToast = new MessageToast(context);
        // Links the toast helper to errorMsg as an observer; tasks only ever call errorMsg.setMsg
        // and never touch messageToast directly.
        errorMsg.addObserver(messageToast);
    }

    /**
     * 获取收藏文选列表
     *
     * @param user_id 用户ID
     */
    public void getCollectArticle(String user_id, CallBackInterface callBack) {
        // Every request in this class sends exactly one pair, named "param", whose value is the
        // JSON of a Param.
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        param.setUser_id(user_id);
        // Uses the same favorite_type "3" that collectArticle sends when saving; the magazine
        // favorite calls use "2" instead.
        param.setFavorite_type("3");
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.magazine.item.article.favorite.list";
        // The cache key is the URL followed by the JSON body, so two calls share a stored reply
        // only when the endpoint and every field match; for example, two different user_id values
        // give two separate entries.
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        // A shouldUpdateCache of 1 means that an answer taken from cache is followed by a
        // CacheThread refresh; every request in this class passes 1.
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 第一次登陆
     *
     * @param user_id 用户ID
     */
    public void checkIsFree(String user_id, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        param.setUser_id(user_id);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=set.user.frist.login";
        // The key includes the user, so once a reply for this user_id is stored, later calls get
        // that stored reply first.
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 获取收藏杂志列表
     *
     * @param user_id 用户ID
     */
    public void getCollectMagazine(String user_id, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        param.setUser_id(user_id);
        // Type "2" is the magazine favorite type, the same value that collectMagazine and
        // delCollectMagazine send.
        param.setFavorite_type("2");
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.magazine.item.favorite.list";
        // The key is built after both setters run, so the cached list is kept per user and per
        // favorite type.
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 获取已读的文选列表
     *
     * @param user_id 用户ID
     */
    public void getReadedArticle(String user_id, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        param.setUser_id(user_id);
        // recentlyread_type "1" is the only field sent besides the user.
        param.setRecentlyread_type("1");
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.item.readlog.list";
        // Read lists of different users get different keys, because user_id is already in the JSON
        // here.
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 获取订阅杂志列表
     *
     * @param user_id 用户ID
     */
    public void getSubScribeMagazine(String user_id, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        param.setUser_id(user_id);
        // Sends the same subcribe_type "1" that subscribeMagazine and delSubScribeMagazine send.
        param.setSubcribe_type("1");
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.magazine.subcribe.list";
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 搜索杂志信息
     */
    public void searchMagazine(String magazinename, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        // The search text goes straight into keywords; with HTML escaping off, symbols in it reach
        // the server unescaped.
        param.setKeywords(magazinename);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=search.magazine.by.article";
        // A null key makes NetTask skip CacheService for both reading and writing, so every search
        // goes to the network and no result is stored.
        String key = null;

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 获取分类信息
     */
    public void getCategory(CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        // The count is passed as the string "10" because the setter takes a string.
        param.setNum("10");
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.article.class";
        // No user field is set, so one cache entry serves the category list for every user.
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 获取某个分类下的杂志
     */
    public void getMagazineByCategoryId(String categoryId, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        param.setClass_id(categoryId);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.class.magazine.item.list";
        // class_id is part of the key, giving one cached list per category.
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 获取焦点图和专题数据
     */
    public void getTopics(String userid, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        param.setUser_id(userid);
        // Both the user and a count of "10" are sent, so the cached front-page data is kept per
        // user.
        param.setNum("10");
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.index.magazine.info";
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 获取免费期刊
     */
    public void getFree(CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        param.setNum("10");
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.free.index.magazine.info";
        // No user field is set, so the free-issue list is one shared cache entry.
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * Sends a Param with no fields set, so the request body and the cache key stay the same on
     * every call.
     */
    public void getAd(CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.article.ad";
        // The key is the URL plus the JSON of that empty Param, so there is one fixed entry for
        // the ad data.
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 某本杂志的详细内容
     */
    public void getMagazineSubject(int magazineid, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.magazine.info";

        // Appending "" turns the int into a string, for example 42 becomes "42". It runs before
        // the key line so each magazine gets its own cache entry; computing the key first would
        // give every magazine the same one.
        param.setItem_id(magazineid + "");
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 获取某期杂志的文选列表
     */
    public synchronized void getArticlesOfMagazine(int magazineid, String user_id, CallBackInterface callBack) {
        // The synchronized lock only covers building the request and calling execute, which
        // returns once the task is queued, so the fetches themselves are not run one at a time by
        // it.
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.magazine.article.list";
        param.setItem_id(magazineid + "");
        param.setUser_id(user_id);

        // The key is built after item_id and user_id are set, so article lists are cached per
        // issue and per user.
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 获取往期杂志
     */
    public void getPassMagazine(String catalogid, String catid, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.history.magazine.list";
        // The catalogid argument goes into magazine_id, and the key built next depends on it.
        param.setMagazine_id(catalogid);
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 用户登录
     *
     * @param username
     * @param password
     */
    public void userLogin(String username, String password, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        // The password is hashed by GlobalUtil.getMD5, Base64-encoded, and stripped of newlines,
        // because Base64.DEFAULT wraps long output and ends with a line break. For example, a
        // 16-byte digest becomes 24 characters plus "\n" before the replace.
        String pwd = Base64.encodeToString(GlobalUtil.getMD5(password), Base64.DEFAULT).replace("\n", "");
        param.setPassword(pwd);
        param.setUser_name(username);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        // Account calls go to a different host and port from the content calls.
        String method = "http://account.magapp.example:8080/service/service?act=login.user";
        // A null key keeps the credentials and the login reply out of CacheService entirely.
        String key = null;

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 用户注册
     */
    public void userRegister(String username, String password, String email, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        // Uses the same hash-and-encode steps as userLogin, so a password registered here produces
        // the same string at login.
        String pwd = Base64.encodeToString(GlobalUtil.getMD5(password), Base64.DEFAULT).replace("\n", "");
        param.setPassword(pwd);
        param.setUser_name(username);
        param.setEmail(email);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://account.magapp.example:8080/service/service?act=register.user";
        // A null key means registration is never cached and always needs a connected network.
        String key = null;

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 修改密码
     */
    public void updatePassword(String username, String password, String newpassword, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        // Both the old and the new password go through the identical encoding; the old one is sent
        // as password and the new one as newpassword.
        String oldPwd = Base64.encodeToString(GlobalUtil.getMD5(password), Base64.DEFAULT).replace("\n", "");
        String newPwd = Base64.encodeToString(GlobalUtil.getMD5(newpassword), Base64.DEFAULT).replace("\n", "");
        param.setPassword(oldPwd);
        param.setUser_name(username);
        param.setNewpassword(newPwd);
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://account.magapp.example:8080/service/service?act=editpwd.user";
        // Not cached, so a failed attempt is never replayed from a stored reply.
        String key = null;

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 杂志的点击次数+1
     */
    public void addMagazineClick(int magazineid, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=set.magazine.click.num";

        param.setItem_id(magazineid + "");
        // This counter call has a cache key. A repeat call for the same magazine id is answered
        // from the stored reply first, and the refresh is left to CacheThread.
        String key = method + gson.toJson(param);
        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    //杂志收藏+1

    public void addCollectMagazine(String userid, String magazineid, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=set.magazine.favorite.num";
        // A null key sends the favorite count update straight to the network every time.
        String key = null;
        param.setItem_id(magazineid);
        param.setUser_id(userid);
        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 获取某本杂志是否收藏
     */
    public void getStatusMagazine(String user_id, String magazineid, String catalogid, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.magazine.state";
        // Appending "" leaves a String unchanged, except that a null magazineid becomes the text
        // "null".
        param.setItem_id(magazineid + "");
        param.setUser_id(user_id);
        // Status replies are cached per user and magazine, so when a stored entry exists, the
        // callback first receives that stored status.
        String key = method + gson.toJson(param);
        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    //获取某篇文选是否收藏
    public void getStatusArticle(String user_id, String itemid, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.article.state";
        param.setArticle_id(itemid);
        param.setUser_id(user_id);

        // The key covers article_id and user_id, so status is cached per user and article.
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 分享杂志次数增加1
     */
    public void shareMagazine(String user_id, String magazineid, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=set.magazine.share.num";

        param.setItem_id(magazineid);
        param.setUser_id(user_id);
        // Not cached, so each share is sent as a new request.
        String key = null;
        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 将某文选标记为已读
     */
    public void readedArticle(String user_id, String magazineid, String magazinename, String kanhao, String coverimgurl, String catalogid, String catid, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=set.item.readlog";

        // log_type "2" is sent together with magazineid in item_id.
        param.setLog_type("2");
        param.setUser_id(user_id);
        param.setItem_id(magazineid);
        // This write has a cache key, so a second identical call gets the stored reply first, with
        // the refresh left to CacheThread.
        String key = method + gson.toJson(param);
        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 收藏某杂志
     */
    public void collectMagazine(String user_id, String magazineid, String magazinename, String kanhao, String coverimgurl, String catalogid, String catid, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=set.magazine.item.favorite";
        // favorite_type "2" matches getCollectMagazine, and the null key below keeps this write
        // uncached.
        param.setItem_id(magazineid + "");
        param.setUser_id(user_id);
        param.setFavorite_type("2");

        String key = null;
        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 将某杂志标记为订阅
     */
    public void subscribeMagazine(String user_id, String magazineid, String catalogid, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=set.magazine.subcribe";

        param.setUser_id(user_id);
        param.setSubcribe_type("1");
        // magazine_id is taken from catalogid, not from the magazineid argument.
        param.setMagazine_id(catalogid);
        String key = null;
        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 收藏文选
     */
    public void collectArticle(String user_id, String magazineid, String magazinename, String sourceHao, String itemid, String articletitle, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=set.magazine.item.article.favorite";
        // Sends both the magazine item id and the article id, with the article favorite type "3".
        param.setItem_id(magazineid + "");
        param.setUser_id(user_id);
        param.setFavorite_type("3");
        param.setArticle_id(itemid);
        String key = null;
        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 获取文选的评论list
     */
    public void getCommentArticle(String userid, String itemid, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.comment.item.article.list";
        param.setUser_id(userid);
        // comment_type "3" is used for article comments, while commentMagazine and
        // getCommentMagazine use "2".
        param.setComment_type("3");
        param.setArticle_id(itemid);
        param.setNums("10");
        // With a null key, each call reads the comment list from the network rather than from a
        // stored copy.
        String key = null;
        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 评论某杂志
     */
    public void commentMagazine(String userid, String username, String magazineid, String content, String point, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=comment.magazine.item";

        param.setUser_id(userid);
        param.setUser_name(username);
        param.setComment_type("2");
        param.setItem_id(magazineid);
        // The rating string is passed on unchanged as comment_rank.
        param.setComment_rank(point);
        param.setContent(content);
        String key = null;

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 获取某杂志评论相关数据
     */
    public void getCommentMagazine(String userid, String magazineid, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.comment.magazine.item.list";
        param.setUser_id(userid);
        param.setComment_type("2");
        param.setItem_id(magazineid);
        param.setNums("10");
        // Not cached, so each call fetches the current comment data when a network is connected.
        String key = null;

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 评论文选
     */
    public void commentArticle(String userid, String username, String itemid, String content, String point, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=comment.item.article";

        param.setUser_id(userid);
        param.setUser_name(username);
        // Same layout as commentMagazine, except for type "3" and article_id in place of item_id.
        param.setComment_type("3");
        param.setArticle_id(itemid);
        param.setComment_rank(point);
        param.setContent(content);
        String key = null;

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 获取用户信息
     */
    public void getUserInfo(String userid, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.user.info";
        param.setUser_id(userid);
        // User info is cached per user_id, so when a stored entry exists, the callback first
        // receives that stored copy.
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 删除收藏的一篇杂志
     */
    public void delCollectMagazine(String user_id, String magazineid, String item_id, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=delete.magazine.item.favorite";

        param.setUser_id(user_id);
        param.setFavorite_id(magazineid);//收藏杂志的id
        param.setFavorite_type("2");
        // favorite_id and item_id are sent together with type "2".
        param.setItem_id(item_id);
        String key = null;
        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 删除订阅的杂志
     */
    public void delSubScribeMagazine(String user_id, String subcribe_id, String magazine_id, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=delete.magazine.subcribe";

        param.setSubcribe_id(subcribe_id);//订阅杂志的id
        param.setMagazine_id(magazine_id);//杂志的id
        param.setUser_id(user_id);
        // Both the subscription id and the magazine id are sent, with the same type "1" used when
        // subscribing.
        param.setSubcribe_type("1");
        String key = null;

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 查询新版本
     */
    public void getVersion(CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        String method = "http://203.0.113.10/service/service?act=get.version";
        // The body never changes, so the URL alone is enough as the cache key.
        String key = method;

        // This JSON is written as a literal instead of going through Param and Gson.
        params.add(new BasicNameValuePair("param", "{\"platform\":\"android\",\"app_name\":\"mall\",\"category\":\"magazine\",\"store_id\":\"0\"}"));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 杂志分享次数+1
     *
     * @param magazineid 杂志ID
     * @param user_id    用户ID
     */
    public void shareMagazineDo(String magazineid, String user_id, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=set.user.magazine.share";
        String key = null;
        param.setItem_id(magazineid);
        param.setUser_id(user_id);
        // Both share calls send share_type "1"; this one puts the magazine id in item_id.
        param.setShare_type("1");
        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 文选分享次数+1
     *
     * @param article_id 文选ID
     * @param user_id    对应的用户
     */
    public void shareArticleDo(String article_id, String user_id, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=set.user.magazine.article.share";
        String key = null;
        // Uses the same share_type "1", but the article id goes in article_id.
        param.setArticle_id(article_id);
        param.setUser_id(user_id);
        param.setShare_type("1");
        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 删除收藏的文选
     *
     * @param articleObjectid 对应的ArticleObjectid
     * @param user_id         用户ID
     */
    public void delCollectArticle(String articleObjectid, String user_id, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=delete.magazine.item.article.favorite";
        String key = null;
        param.setUser_id(user_id);
        // Only the user and favorite_id are sent; unlike delCollectMagazine, no favorite_type is
        // set.
        param.setFavorite_id(articleObjectid);
        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * 获取文选详情
     *
     * @param user_id 用户ID
     * @param itemid  文选ID
     */
    public void getArticleDetail(String user_id, String itemid, CallBackInterface callBack) {
        List<NameValuePair> params = new ArrayList<>();
        Param param = new Param();
        Gson gson = new GsonBuilder().disableHtmlEscaping().create();
        String method = "http://api.magapp.example/service/service?act=get.article.info";

        param.setUser_id(user_id);
        // itemid goes into magazine_article_id, not article_id, and the key below includes it.
        param.setMagazine_article_id(itemid);
        String key = method + gson.toJson(param);

        params.add(new BasicNameValuePair("param", gson.toJson(param)));
        new NetTask(method, params, 1, key, callBack).execute();
    }

    /**
     * Returns true if any network is in the CONNECTED state. A missing ConnectivityManager or a
     * null network list gives false.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            // Checks every network known to the system, not just the active one.
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    // Returns at the first connected network, so the order of the array does not
                    // change the result.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true only when the active network exists and is Wi-Fi; no active network gives
     * false.
     */
    public boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;

    }

    /**
     * One request run. doInBackground fills jsonObject and netState on a worker thread, and
     * onPostExecute reads them on the UI thread and calls the callback. The fields carry state
     * between the two steps.
     */
    public class NetTask extends AsyncTask<Void, Void, Void> {
        /**
         * Stays 0 unless doInBackground finds no connected network and sets it to -1; only
         * onPostExecute reads it.
         */
        int netState = 0;
        JSONObject jsonObject;
        JSONArray jsonArray;
        String url;
        List<NameValuePair> params;
        CallBackInterface callBack;
        String key;
        int shouldUpdateCache = 0;//0:不需要更新缓存 1：需要更新缓存
        boolean isFromCache = false;//默认不是从缓存中读取数据

        /**
         * The caller's list and callback are stored as given; nothing runs until execute.
         */
        public NetTask(String url, List<NameValuePair> params, int shouldUpdateCache, String key, CallBackInterface callBack) {
            super();
            this.params = params;
            this.callBack = callBack;
            this.url = url;
            this.shouldUpdateCache = shouldUpdateCache;
            this.key = key;
        }

        @Override
        protected Void doInBackground(Void... unused) {
            isFromCache = false;
            // A null key bypasses the cache; otherwise the cache is checked before any network
            // check.
            if (key != null) {
                // The application context is used for the cache, so the singleton is not tied to
                // this NetService's context.
                CacheService cacheService = CacheService.getInstance(context.getApplicationContext());
                String content = cacheService.qryCache(key);
                // Both a null and an empty cached string count as a miss.
                if (content != null && !content.equals("")) {
                    try {
                        jsonObject = new JSONObject(content);
                        isFromCache = true;
                    } catch (JSONException e) {
                        // A stored entry that is not valid JSON stops the task with a
                        // RuntimeException instead of falling back to the network.
                        throw new RuntimeException(e);
                    }
                } else {
                    if (isNetworkAvailable(context)) {
                        // Only a miss with a connected network reaches the network.
                        jsonObject = HttpConManager.getInstance().getJSONObjectData(url, 1, params);
                        // Replies carrying error_msg are not stored, so a server error is not
                        // replayed later from cache.
                        if (!jsonObject.has("error_msg")) {
                            cacheService.cache(key, jsonObject.toString());
                        }
                    } else
                        netState = -1;
                }
            } else {
                // Uncached requests only check connectivity; with no network, jsonObject stays
                // null and netState becomes -1.
                if (isNetworkAvailable(context))
                    jsonObject = HttpConManager.getInstance().getJSONObjectData(url, 1, params);
                else
                    netState = -1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Every onSuccess call here passes 0 as the first argument, so callers can only tell
            // failure by the null data.
            if (jsonObject == null && jsonArray == null) {
                // With no network, the message is set first and then the callback gets nulls; any
                // other null result gets nulls with no message.
                if (netState == -1) {
                    errorMsg.setMsg("网络不可用,请检查网络连接！");
                    callBack.onSuccess(0, null, null);
                } else
                    callBack.onSuccess(0, null, null);
            } else if (jsonObject.has("error_msg")) {
                // A reply with error_msg is shown through errorMsg, and the callback gets nulls
                // just as on a network failure.
                try {
                    errorMsg.setMsg(jsonObject.getString("error_msg"));
                    callBack.onSuccess(0, null, null);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            } else {
                // The callback gets data before any refresh starts, so cached content is shown
                // right away.
                callBack.onSuccess(0, jsonObject, jsonArray);

                // A refresh runs only for keyed requests whose data came from cache and that asked
                // for updates.
                if (key != null) {
                /*判断是否需要操作缓存*/
                    if (isFromCache && shouldUpdateCache == 1) {
                        // CacheThread receives the same url, params, key and callback as this
                        // task.
                        CacheThread cacheThread = new CacheThread(context, url, params, 1, 0, key, callBack);
                        cacheThread.start();
                    }
                }
                 Log.v("$$$$$$$$$","ddddddddddddd");
            }
            // Called after the callback and any refresh start, so the base class handling comes
            // last.
            super.onPostExecute(result);
        }
    }

}
