/*
 * Searches magazines by keyword, lists the results and opens a result's cover screen when it is
 * tapped. The search field lives in a header view of the list, so each list position is one higher
 * than the item's index in list. search sends the keyword through NetService.searchMagazine. Its
 * callback parses the result array with Gson, binds a new adapter and shows or hides the no-result
 * text. The list field is shared by search and the click handler: it is emptied when a search
 * starts and replaced when the reply arrives.
 */
package com.cyrano.webread;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.cyrano.webread.adapter.SearchListAdapter;
import com.cyrano.webread.model.Magazine;
import com.cyrano.webread.net.CallBackInterface;
import com.cyrano.webread.net.NetService;
import com.cyrano.webread.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 杂志查询页面
 */

public class SearchFragment extends Fragment {

    private ListView listView;
    private NetService netService;
    /**
     * Current results, replaced by each search; an item's index is its list position minus one,
     * because of the header.
     */
    private List<Magazine> list;
    /**
     * Rebuilt after each reply, because list is replaced by a new object rather than filled in
     * place.
     */
    private SearchListAdapter adapter;
    private EditText search_edit;
    private ImageView icon_search;
    private InputMethodManager imm;
    private SharedPreferences userinfo;
    private ProgressDialog progressDialog;
    private TextView no_result;// 未能找到关于keyword的内容

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false, so the fragment machinery adds the view to the container itself.
        return inflater.inflate(R.layout.activity_search, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Reads the preferences file written at registration to get the userid used for
        // recently-read updates.
        userinfo = getActivity().getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        // onActivityCreated runs after onCreateView, so the inflated layout exists when initView
        // looks up views through the activity.
        initView();
        initHandler();
        super.onActivityCreated(savedInstanceState);
    }

    private void initView() {
        netService = new NetService(getActivity());
        imm = (InputMethodManager) getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        listView = (ListView) getActivity().findViewById(R.id.listview);
        no_result = (TextView) getActivity().findViewById(R.id.no_result);
        // Hidden until a search returns no results.
        no_result.setVisibility(View.INVISIBLE);

        View headView = getActivity().getLayoutInflater().inflate(
                R.layout.header_view_search, null);
        // The header is added before setAdapter, which older platform versions require, and it
        // shifts every item position by one.
        listView.addHeaderView(headView);
        list = new ArrayList<Magazine>();
        adapter = new SearchListAdapter(getActivity(), list);
        listView.setAdapter(adapter);
        icon_search = (ImageView) getActivity().findViewById(R.id.icon_search);
        // The search field sits inside the header, so it is found through headView, while the icon
        // is found through the activity.
        search_edit = (EditText) headView.findViewById(R.id.search_edit);
    }

    /**
     * An empty or blank keyword only shows a toast. Otherwise list is reset to empty, so clicks on
     * rows shown before the reply are ignored. The progress dialog is then shown and the untrimmed
     * keyword is sent. The keyboard is hidden as soon as the request is issued, not when the reply
     * arrives.
     */
    private void search() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("数据加载中...");
        if (search_edit.getText().toString().trim().equals("")) {
            ToastUtil.showMessage(getActivity(), "您搜索内容为空",
                    Toast.LENGTH_SHORT);
        } else {
            list = new ArrayList<Magazine>();
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            netService.searchMagazine(search_edit.getText().toString(),
                    new CallBackInterface() {
                        public void onSuccess(int responseType, JSONObject jsonResult,
                                              JSONArray jsonArray) {
                            // A null reply skips parsing and leaves list empty and the previous
                            // adapter in place; the dialog is still dismissed.
                            if (jsonResult != null) {
                                // 后台返回的result
                                Gson gson = new GsonBuilder().disableHtmlEscaping().create();
                                try {
                                    // result must hold a JSON array of magazine objects; getString
                                    // returns its text, and Gson maps it onto a List of Magazine.
                                    list = gson.fromJson(
                                            jsonResult.getString("result"),
                                            new TypeToken<List<Magazine>>() {
                                            }.getType());
                                } catch (JsonSyntaxException e) {
                                    // Parse failures of either kind are rethrown unchecked.
                                    throw new RuntimeException(e);
                                } catch (JSONException e) {
                                    throw new RuntimeException(e);
                                }
                                // Example: the keyword "abc" with an empty array shows "未能找到关于 abc
                                // 的内容". Any results hide the text with GONE, so it takes no space.
                                if (list.size() == 0) {
                                    no_result.setVisibility(View.VISIBLE);
                                    no_result.setText("未能找到关于 "
                                            + search_edit.getText() + " 的内容");
                                } else {
                                    no_result.setVisibility(View.GONE);
                                    no_result.setText("");
                                }
                                // Binding the new list object keeps the adapter and the click
                                // handler on the same data.
                                adapter = new SearchListAdapter(getActivity(),
                                        list);
                                listView.setAdapter(adapter);
                                // Clearing focus takes the cursor out of the header field once
                                // results appear.
                                search_edit.clearFocus();
                            }
                            progressDialog.dismiss();
                        }
                    });
            imm.hideSoftInputFromWindow(search_edit.getWindowToken(), 0);
        }
    }

    private void initHandler() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // position 0 is the search header view
                if (list.size() > 0 && position > 0) {
                    Intent intent = new Intent();
                    // Example: position 1 is the first result, at list index 0, and every extra is
                    // read from that same entry.
                    intent.putExtra("magazineid", list.get(position - 1).getMagitemid());
                    intent.putExtra("catalogid", list.get(position - 1).getCatalogid());
                    intent.putExtra("sourcenum", list.get(position - 1).getSourcenum());
                    intent.putExtra("catid", list.get(position - 1).getCatid());
                    // The two requests below are sent before the cover screen starts, and their
                    // replies are only logged. parseInt requires magitemid to be a decimal integer
                    // string and throws NumberFormatException otherwise. The recently-read update
                    // uses an empty userid when none is stored.
                    intent.setClass(getActivity(), BookCoverActivity.class);
                    // 添加杂志点击统计
                    netService.addMagazineClick(
                            Integer.parseInt(list.get(position - 1)
                                    .getMagitemid()), new CallBackInterface() {
                                public void onSuccess(int responseType,
                                                      JSONObject jsonResult, JSONArray jsonArray) {
                                    Log.v("WEBREAD", "杂志点击");
                                }
                            });
                    // 更新用户杂志最新阅读
                    netService.readedArticle(
                            userinfo.getString("userid", ""), list.get(position - 1)
                                    .getMagitemid(), list.get(position - 1)
                                    .getMagazinename(), list.get(position - 1)
                                    .getSourcenum(), list.get(position - 1)
                                    .getImage(), list.get(position - 1)
                                    .getCatalogid(), list.get(position - 1).getCatid(),
                            new CallBackInterface() {
                                public void onSuccess(int responseType,
                                                      JSONObject jsonResult, JSONArray jsonArray) {
                                    Log.v("WEBREAD", "杂志到最新阅读");
                                }
                            });
                    // Started right after both requests are issued, without waiting for their
                    // replies.
                    startActivity(intent);
                    getActivity().overridePendingTransition(
                            R.anim.in_from_right, R.anim.out_to_left);
                }
            }
        });
        search_edit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Any editor action on the field runs search, and returning false lets the default
                // handling continue.
                search();
                return false;
            }
        });
        icon_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The icon runs the same search as the keyboard action.
                search();
            }
        });
    }
}
