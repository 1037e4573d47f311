/*
 * Shows the signed-in user's shelf in four tabs: recently read magazines, subscribed magazines,
 * collected magazines and collected articles. Each tab's loader marks its tab selected, shows the
 * shared progress dialog, resets the list and asks NetService for the data of the stored "userid".
 * Its callback parses the reply's "result" array with Gson, hands the list to an adapter and
 * writes the tab's number into the static Constants.SHELF_STATE, so the next creation reopens that
 * tab. Magazines go into the GridView and articles into the ListView. initView must run before
 * initHandler, because the listeners attach to the views it looks up.
 */
package com.cyrano.webread;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.cyrano.webread.adapter.BookShelfAdapter;
import com.cyrano.webread.adapter.BookTitleListAdapter;
import com.cyrano.webread.model.Article;
import com.cyrano.webread.model.Magazine;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.Constants;
import com.cyrano.webread.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的书架
 * 
 */
public class BookSelfFragment extends Fragment {

    // 最近阅读
    private TextView recently_read;

    // 已订杂志
    private TextView has_subscribe;

    // 已藏杂志
    private TextView has_faverite_book;

    // 已藏文章
    private TextView has_faverite_chapter;

    // 已藏文章列表
    private ListView listview;

    // 杂志列表
    GridView gridlistview;
    /**
     * Shared by the three magazine tabs. Each load replaces it with a fresh empty list, and a
     * reply carrying "result" replaces it with the parsed list. A size of zero after such a reply
     * therefore means the user has none.
     */
    List<Magazine> list;

    // 已藏文章
    List<Article> articlelist;

    // adapter
    private BookTitleListAdapter collectArticleAdapter;

    /**
     * Rebuilt each time the recently read tab opens, with the marker "0". The subscribed and
     * collected magazine adapters below use "1" and "2".
     */
    private BookShelfAdapter readArticleAdapter;

    private BookShelfAdapter subcribMagazineAdapter;

    private BookShelfAdapter collectMagazineAdapter;

    /**
     * One dialog serves every tab: each loader shows it and each callback cancels it, even when
     * the fragment is no longer attached.
     */
    private ProgressDialog progressDialog;

    // 网络处理类
    NetService netService;

    /**
     * Supplies "userid" to every request; an empty string is sent when none is stored.
     */
    SharedPreferences userinfo;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_bookshelf, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Read before initView, because initView at once starts a request that needs the user id.
        userinfo = getActivity().getSharedPreferences("userinfo",
                Context.MODE_PRIVATE);
        initView();
        initHandler();
        super.onActivityCreated(savedInstanceState);
    }

    private void initView() {
        // Views are found through the activity, so the lookups need the activity created and the
        // layout inflated; that is why this runs from onActivityCreated.
        gridlistview = (GridView) getActivity().findViewById(
                R.id.gridlistview);
        articlelist = new ArrayList<Article>();
        recently_read = (TextView) getActivity().findViewById(
                R.id.recently_read);
        has_subscribe = (TextView) getActivity().findViewById(
                R.id.has_subscribe);
        has_faverite_book = (TextView) getActivity().findViewById(
                R.id.has_faverite_book);
        has_faverite_chapter = (TextView) getActivity().findViewById(
                R.id.has_faverite_chapter);
        listview = (ListView) getActivity().findViewById(R.id.listview);
        netService = new NetService(getActivity());

        // Created before the branch below, because whichever loader it picks shows the dialog
        // straight away.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("数据加载中...");
        // Reopens the tab saved in SHELF_STATE: 2 means subscribed, 1 collected magazines, 0
        // collected articles. Any other value, including the 3 the recently read tab writes, falls
        // through to recently read.
        if (Constants.SHELF_STATE == 2) {
            has_subscribe.setSelected(true);
            getSubScribeMagazine();
        } else if (Constants.SHELF_STATE == 1) {
            has_faverite_book.setSelected(true);
            getCollectMagazine();
        } else if (Constants.SHELF_STATE == 0) {
            has_faverite_chapter.setSelected(true);
            getCollectArticle();
        } else {
            recently_read.setSelected(true);
            getReadedArticle();// 初始化最近阅读
        }

    }

    private void initHandler() {

        // Every click reloads from the server, even when that tab is already selected.
        has_faverite_chapter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getCollectArticle();
            }
        });

        recently_read.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getReadedArticle();

            }
        });

        has_subscribe.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getSubScribeMagazine();
            }
        });

        has_faverite_book.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getCollectMagazine();
            }
        });

    }

    private void getReadedArticle() {
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
        // Reset before the request, so a reply without "result" leaves an empty shelf rather than
        // another tab's magazines.
        list = new ArrayList<Magazine>();// 初始化最近阅读杂志列表
        // Both lists stay hidden while loading; only the callback shows the grid again.
        listview.setVisibility(View.GONE);
        gridlistview.setVisibility(View.GONE);
        has_faverite_chapter.setSelected(false);
        recently_read.setSelected(true);
        has_subscribe.setSelected(false);
        has_faverite_book.setSelected(false);
        // Bound before the request so the grid starts empty; the callback fills this same adapter
        // through refreshData.
        readArticleAdapter = new BookShelfAdapter(getActivity(), "0");
        gridlistview.setAdapter(readArticleAdapter);
        netService.getReadedArticle(userinfo.getString("userid", ""),
                new CallBackInterface() {
                    @Override
                    public void onSuccess(int responseType,
                            JSONObject jsonResult, JSONArray jsonArray) {
                        // A reply may arrive after the fragment is detached. getActivity() then
                        // returns null, so all view work is skipped, but the dialog is still
                        // cancelled below.
                        if (getActivity() != null) {
                            if (jsonResult != null
                                    && jsonResult.has("result")
                                    && getActivity() != null) {
                                // The grid becomes visible only for a reply carrying "result".
                                // Otherwise it stays hidden, though refreshData still runs.
                                gridlistview.setVisibility(View.VISIBLE);
                                Gson gson = new GsonBuilder()
                                        .disableHtmlEscaping().create();
                                // Parse failures are rethrown unchecked instead of producing an
                                // empty shelf.
                                try {
                                    list = gson
                                            .fromJson(
                                                    jsonResult
                                                            .getString("result"),
                                                    new TypeToken<List<Magazine>>() {
                                                    }.getType());
                                } catch (JsonSyntaxException e) {
                                    throw new RuntimeException(e);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }

                            }
                            // Shows the toast only when "result" is present but parses to an empty
                            // list, e.g. "result":[]. A reply without "result" shows no toast.
                            if (jsonResult != null
                                    && jsonResult.has("result")
                                    && list.size() == 0) {
                                ToastUtil.showMessage(getActivity(),
                                        "您还没有阅读过任何期刊", Toast.LENGTH_SHORT);
                            }
                            // Passes the raw reply along with the list, even when the reply is
                            // null.
                            readArticleAdapter.refreshData(list, jsonResult);
                            // 3 matches none of initView's numbered checks, so the next creation
                            // takes the default recently read branch.
                            Constants.SHELF_STATE = 3;
                        }
                        progressDialog.cancel();
                    }
                });
    }

    /**
     * Unlike the magazine tabs, the adapter here is built only after the reply, from the parsed
     * article list.
     */
    private void getCollectArticle() {
        progressDialog.show();
        gridlistview.setVisibility(View.GONE);
        articlelist = new ArrayList<Article>();// 初始化已收藏文章列表
        has_faverite_chapter.setSelected(true);
        recently_read.setSelected(false);
        has_subscribe.setSelected(false);
        has_faverite_book.setSelected(false);

        netService.getCollectArticle(userinfo.getString("userid", ""),
                new CallBackInterface() {
                    @Override
                    public void onSuccess(int responseType,
                            JSONObject jsonResult, JSONArray jsonArray) {
                        if (getActivity() != null) {
                            // The list becomes visible as soon as the fragment is attached,
                            // whether or not the reply has "result".
                            listview.setVisibility(View.VISIBLE);
                            if (jsonResult != null
                                    && jsonResult.has("result")
                                    && getActivity() != null) {
                                Gson gson = new GsonBuilder()
                                        .disableHtmlEscaping().create();
                                try {
                                    articlelist = gson
                                            .fromJson(
                                                    jsonResult
                                                            .getString("result"),
                                                    new TypeToken<List<Article>>() {
                                                    }.getType());
                                } catch (JsonSyntaxException e) {
                                    throw new RuntimeException(e);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }

                            }
                            if (jsonResult != null
                                    && jsonResult.has("result")
                                    && articlelist.size() == 0) {
                                ToastUtil.showMessage(getActivity(),
                                        "您还没有收藏过任何文章", Toast.LENGTH_SHORT);
                            }
                            // A new adapter is made for each reply. Without "result" it gets the
                            // empty list created when the tab opened.
                            collectArticleAdapter = new BookTitleListAdapter(
                                    getActivity(), articlelist, jsonResult);
                            listview.setAdapter(collectArticleAdapter);
                            // 0 makes initView reopen the collected articles tab.
                            Constants.SHELF_STATE = 0;
                        }
                        progressDialog.cancel();
                    }
                });

    }

    /**
     * Follows the same flow as recently read, with adapter marker "1"; it also hides the article
     * list first.
     */
    private void getSubScribeMagazine() {
        progressDialog.show();
        listview.setVisibility(View.GONE);
        gridlistview.setVisibility(View.GONE);
        list = new ArrayList<Magazine>();// 初始化已订杂志列表
        has_faverite_chapter.setSelected(false);
        recently_read.setSelected(false);
        has_subscribe.setSelected(true);
        has_faverite_book.setSelected(false);
        subcribMagazineAdapter = new BookShelfAdapter(getActivity(), "1");
        gridlistview.setAdapter(subcribMagazineAdapter);
        netService.getSubScribeMagazine(userinfo.getString("userid", ""),
                new CallBackInterface() {
                    @Override
                    public void onSuccess(int responseType,
                            JSONObject jsonResult, JSONArray jsonArray) {
                        if (getActivity() != null) {
                            // Unlike recently read, the grid is shown for any reply while the
                            // fragment is attached.
                            gridlistview.setVisibility(View.VISIBLE);
                            if (jsonResult != null
                                    && jsonResult.has("result")
                                    && getActivity() != null) {
                                Gson gson = new GsonBuilder()
                                        .disableHtmlEscaping().create();
                                try {
                                    list = gson
                                            .fromJson(
                                                    jsonResult
                                                            .getString("result"),
                                                    new TypeToken<List<Magazine>>() {
                                                    }.getType());
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            if (jsonResult != null
                                    && jsonResult.has("result")
                                    && list.size() == 0) {

                                ToastUtil.showMessage(getActivity(),
                                        "您还没有订阅过任何期刊", Toast.LENGTH_SHORT);

                            }
                            // Refreshes the adapter bound at the start of this load, using the
                            // parsed or empty list.
                            subcribMagazineAdapter.refreshData(list, jsonResult);
                            // 2 makes initView reopen the subscribed tab.
                            Constants.SHELF_STATE = 2;
                        }
                        progressDialog.cancel();
                    }
                });
    }

    /**
     * Loads collected magazines with adapter marker "2". Everything runs on the calling thread
     * before the request, so showing the dialog after the view changes makes no visible
     * difference.
     */
    private void getCollectMagazine() {
        listview.setVisibility(View.GONE);
        gridlistview.setVisibility(View.GONE);
        has_faverite_chapter.setSelected(false);
        recently_read.setSelected(false);
        has_subscribe.setSelected(false);
        has_faverite_book.setSelected(true);
        list = new ArrayList<Magazine>();// 初始化已收藏杂志列表
        progressDialog.show();
        collectMagazineAdapter = new BookShelfAdapter(getActivity(), "2");
        gridlistview.setAdapter(collectMagazineAdapter);
        netService.getCollectMagazine(userinfo.getString("userid", ""),
                new CallBackInterface() {
                    @Override
                    public void onSuccess(int responseType,
                            JSONObject jsonResult, JSONArray jsonArray) {
                        if (getActivity() != null) {
                            // Like the subscribed tab, the grid is shown for any reply while the
                            // fragment is attached.
                            gridlistview.setVisibility(View.VISIBLE);
                            if (jsonResult != null
                                    && jsonResult.has("result")
                                    && getActivity() != null) {
                                Gson gson = new GsonBuilder()
                                        .disableHtmlEscaping().create();
                                try {
                                    list = gson
                                            .fromJson(
                                                    jsonResult
                                                            .getString("result"),
                                                    new TypeToken<List<Magazine>>() {
                                                    }.getType());
                                } catch (JsonSyntaxException e) {
                                    throw new RuntimeException(e);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                            }
                            if (jsonResult != null
                                    && jsonResult.has("result")
                                    && list.size() == 0) {
                                ToastUtil.showMessage(getActivity(), "您没有收藏的期刊",
                                        Toast.LENGTH_SHORT);
                            }

                            // Gets the list parsed above, or the empty list from the start of this
                            // load.
                            collectMagazineAdapter.refreshData(list, jsonResult);
                            // 1 makes initView reopen the collected magazines tab.
                            Constants.SHELF_STATE = 1;
                        }
                        progressDialog.cancel();
                    }
                });

    }

    @Override
    public void onDestroy() {
        // Closes a loading dialog whose request is still pending; the later cancel is then a no-op.
        progressDialog.dismiss();
        // Only a hint to the VM.
        System.gc();
        super.onDestroy();

    }
}
