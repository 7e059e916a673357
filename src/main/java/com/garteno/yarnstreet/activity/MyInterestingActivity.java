/*
 * Shows a paged list of the users that one user follows, and lets the signed-in user follow or
 * unfollow people from it. The activity is its own list listener: onRefresh and onLoadMore call
 * getFollowList with a status code, and the HTTP answer goes to setStatus. setStatus updates the
 * shared interestList and the page counter, then tells the adapter to redraw, because the adapter
 * reads the same list instance. When the list is the signed-in user's own, the answers to a first
 * load or refresh are cached and replayed if a later request fails. A successful follow or
 * unfollow from a row triggers a full refresh.
 */
package com.garteno.yarnstreet.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.AsyncImageLoader;
import com.garteno.yarnstreet.util.CommonUtil;
import com.garteno.yarnstreet.util.Constant;
import com.garteno.yarnstreet.util.HttpHelper;
import com.garteno.yarnstreet.util.ResponseCallback;
import com.garteno.yarnstreet.util.UrlTools;
import com.garteno.yarnstreet.util.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.SingleColumnXListView;

/**
 * ================================================
 * 类名：MyInterestingActivity
 * 描述：我关注的人页面
 * <p/>
 * ================================================
 */
public class MyInterestingActivity extends BaseActivity implements SingleColumnXListView.IXListViewListener {
    //每页显示项目数量
    private static final int PAGE_SIZE = 20;
    //第一次加载分页数据的状态码
    private static final int STATUS_FIRST = 1;
    //刷新分页数据的状态码
    private static final int STATUS_REFRESH = 2;
    //加载更多分页数据的状态码
    private static final int STATUS_MORE = 3;
    /**
     * Number of pages already loaded. A request asks for page currentPageNo + 1, so after two
     * loaded pages it asks for page 3. A refresh asks for page 1, and its answer resets it to 0.
     */
    private int currentPageNo = 0;
    //关注列表所属用户ID
    private String masterUser;
    private SingleColumnXListView lvP10ListContainer;
    private List<Map<String, Object>> interestList;
    private InterestingListAdapter adapter;

    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_my_interesting;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_my_interesting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The list belongs to the user passed in the "userId" extra; with no extras at all it
        // falls back to the signed-in user.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            masterUser = bundle.getString("userId");
        } else {
            masterUser = UserManager.getInstance().getUserInfo(getContext()).getUserId();
        }

        interestList = new ArrayList<>();
        lvP10ListContainer = (SingleColumnXListView) findViewById(R.id.lvP10ListContainer);

        adapter = new InterestingListAdapter(this, interestList);

        lvP10ListContainer.setAdapter(adapter);
        // Load-more starts enabled; setStatus turns it off once a short or empty page shows there
        // is nothing more to fetch.
        lvP10ListContainer.setPullLoadEnable(true);
        lvP10ListContainer.setXListViewListener(this);

        // The first load appends to the empty list and has no pull indicator to stop.
        getFollowList(STATUS_FIRST);
    }

    /**
     * 搜索按钮点击事件
     *
     * @param v 按钮引用
     */
    public void ibP10SearchOnClick(View v) {
        Intent intent = new Intent(this, SearchActivity.class);
        intent.putExtra("searchType", 0);
        startActivityForResult(intent, 0);
    }

    /**
     * 获取关注列表信息
     *
     * @param status 刷新数据状态
     */
    private void getFollowList(final int status) {
        String url = UrlTools.getUrl(this, R.string.getFollowList);
        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("pagesize", PAGE_SIZE);
                put("current", status == STATUS_REFRESH ? 1 : currentPageNo + 1);
                put("userId", masterUser);
                // currentUserId is sent only when someone is signed in, so a signed-out request
                // carries just the paging fields and userId.
                if (UserManager.getInstance().getUserInfo(getContext()) != null) {
                    put("currentUserId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
                }
            }
        };

        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                setStatus(status, resMap);
            }

            @Override
            protected void onCacheResponse(String resStr) {
                // Caching only happens for the signed-in user's own list and only for a first load
                // or refresh. The single cache key therefore always holds page 1 of that user's
                // list, never another user's list or a later page.
                if (UserManager.getInstance().getUserInfo(MyInterestingActivity.this.getContext()) != null && masterUser.equals(UserManager.getInstance().getUserInfo(MyInterestingActivity.this.getContext()).getUserId()) && (status == STATUS_FIRST || status == STATUS_REFRESH)) {
                    CommonUtil.cacheHttpResponse(MyInterestingActivity.this, "MyInterestingActivity_getFollowList", resStr);
                }
            }

            @Override
            protected void onResponseError(Map<String, Object> resMap) {
                // The cached fallback applies under the same condition as caching. An empty cached
                // string is skipped and the list stays as it was; the pull indicator is stopped
                // below either way.
                if (UserManager.getInstance().getUserInfo(MyInterestingActivity.this.getContext()) != null && masterUser.equals(UserManager.getInstance().getUserInfo(MyInterestingActivity.this.getContext()).getUserId()) && (status == STATUS_FIRST || status == STATUS_REFRESH)) {
                    String resStr = CommonUtil.getCachedHttpResponse(MyInterestingActivity.this, "MyInterestingActivity_getFollowList");
                    if (resStr.length() > 0) {
                        Map<String, Object> map = HttpHelper.jsonToMap(resStr);
                        setStatus(status, map);
                    }
                }
                // On failure the indicator is stopped here as well, because setStatus, which would
                // otherwise stop it, is not reached when there is no cached answer.
                if (status == STATUS_REFRESH) {
                    lvP10ListContainer.stopRefresh();
                } else if (status == STATUS_MORE) {
                    lvP10ListContainer.stopLoadMore();
                }
            }
        });
    }

    /**
     * 根据状态处理分页加载
     */
    private void setStatus(int status, Map<String, Object> resMap) {
        // Expects the response to contain data.info as a list of row maps; each map is stored
        // as-is and later read by getView.
        Map<String, Object> dataMap = (Map<String, Object>) resMap.get("data");
        List<Map<String, Object>> list = (List<Map<String, Object>>) dataMap.get("info");

        // The counter advances only for a non-empty page, so after an empty "more" response the
        // next load-more asks for the same page again. A refresh starts it from 0.
        if (status == STATUS_REFRESH) {
            currentPageNo = 0;
        }
        if (list.size() > 0) {
            currentPageNo++;
        }
        // A refresh replaces the list and the other states append to it. Because the counter
        // was reset above, the new contents start at page 1.
        if (status == STATUS_REFRESH) {
            interestList.clear();
        }
        for (Map<String, Object> userMap : list) {
            interestList.add(userMap);
        }
        if (status == STATUS_FIRST) {
            adapter.notifyDataSetChanged();
        } else if (status == STATUS_REFRESH) {
            adapter.notifyDataSetChanged();
            lvP10ListContainer.stopRefresh();
        } else if (status == STATUS_MORE) {
            adapter.notifyDataSetChanged();
            lvP10ListContainer.stopLoadMore();
        }

        // Load-more stays on only while every loaded page was full. Example: after two non-empty
        // pages currentPageNo is 2, so the threshold is 40 rows. With 40 rows the next page is
        // allowed. If the second page had only 15 rows, the total is 35, which is below 40, so
        // load-more is disabled. An empty page always disables it.
        if (interestList.size() >= (currentPageNo * PAGE_SIZE) && list.size() > 0) {
            lvP10ListContainer.setPullLoadEnable(true);
        } else {
            lvP10ListContainer.setPullLoadEnable(false);
        }
    }

    /**
     * 打开取消关注对话框
     */
    private void openDialog(final String interestUserId, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder.create();
        // The dialog is shown first and its window content is then replaced with the custom
        // layout, so the views looked up below come from dialog_ok_cancel.
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.getWindow().setContentView(R.layout.dialog_ok_cancel);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvDialogOcTitle);
        tvTitle.setText("取消关注");
        TextView tvDescription = (TextView) dialog.findViewById(R.id.tvDialogOcContant);
        tvDescription.setText("确定不再关注此人？");
        Button btnDialogOk = (Button) dialog.findViewById(R.id.btnDialogOcOk);
        btnDialogOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming sends flag "1" and passes the dialog, so the success callback can
                // close it.
                updateFollow(interestUserId, "1", dialog);
            }
        });
        Button btnDialogCancel = (Button) dialog.findViewById(R.id.btnDialogOcCancel);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; no request is sent.
                dialog.dismiss();
            }
        });
    }

    /**
     * 关注信息更新
     *
     * @param userId 被操作人ID
     * @param flag   更新类型，"1"取消关注，"0"关注
     */
    private void updateFollow(final String userId, final String flag, final AlertDialog dialog) {
        String url = UrlTools.getUrl(this, R.string.updateFollow);
        Map<String, Object> params = new HashMap<String, Object>() {
            {
                put("userId", userId);
                // The signed-in user is the follower (fansId), and userId is the person being
                // followed or unfollowed.
                put("fansId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
                put("flag", flag);
            }
        };

        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                // Only the unfollow path has a dialog to close; the follow path passes null.
                // Either way the refresh reloads page 1 and replaces the list, so the row labels
                // show the new relation.
                if ("1".equals(flag)) {
                    dialog.dismiss();
                }
                MyInterestingActivity.this.onRefresh();
            }
        });
    }

    /******************************************************
     *                   数据适配器类                       *
     ******************************************************/
    private class InterestingListAdapter extends BaseAdapter {
        //视图构造器
        private LayoutInflater mInflater;
        //数据容器
        private List<Map<String, Object>> mData;

        /**
         * mData is the activity's interestList itself, not a copy, so rows added in setStatus
         * appear after notifyDataSetChanged.
         */
        public InterestingListAdapter(Context context, List<Map<String, Object>> list) {
            mInflater = LayoutInflater.from(context);
            mData = list;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final InterestingItemViewHolder holder;
            // New rows inflate the layout and cache their views in a holder stored as the view's
            // tag. Recycled rows reuse the holder instead.
            if (convertView == null) {
                holder = new InterestingItemViewHolder();
                convertView = mInflater.inflate(R.layout.item_my_interesting, null);
                holder.tvItemMiUser = (TextView) convertView.findViewById(R.id.tvItemMiUser);
                holder.tvItemMiInterest = (TextView) convertView.findViewById(R.id.tvItemMiInterest);
                holder.rlItemMiContainer = (RelativeLayout) convertView.findViewById(R.id.rlItemMiContainer);
                convertView.setTag(holder);
            } else {
                holder = (InterestingItemViewHolder) convertView.getTag();
                // A recycled row still shows the previous user's avatar; clearing it first keeps
                // that avatar from showing until the new download finishes.
                holder.tvItemMiUser.setCompoundDrawables(null, null, null, null);
            }

            //异步加载图片
            AsyncImageLoader imageLoader = CommonUtil.getNewImageLoader(MyInterestingActivity.this);
            String image = UrlTools.getImgAbsPath(MyInterestingActivity.this, (String) mData.get(position).get("image"));
            final String userName = (String) mData.get(position).get("userName");
            final String relation = (String) mData.get(position).get("relation");
            final String userId = (String) mData.get(position).get("userId");
            // The row is tagged with its avatar's url, so a late download for a recycled row is
            // dropped.
            holder.tvItemMiUser.setTag(image);
            imageLoader.downloadImage(image, true, new AsyncImageLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                    //调用回调函数显示图片
                    if (bitmap != null && imageUrl.equals(holder.tvItemMiUser.getTag())) {
                        bitmap = CommonUtil.createCircleImage(bitmap);
                        // setCompoundDrawables draws using the drawable's own bounds, so the
                        // circular avatar is given an explicit square of 30dp converted to pixels.
                        int sideLength = CommonUtil.dip2px(MyInterestingActivity.this, 30.0F);
                        Drawable drawable = new BitmapDrawable(null, bitmap);
                        drawable.setBounds(0, 0, sideLength, sideLength);
                        holder.tvItemMiUser.setCompoundDrawables(drawable, null, null, null);
                    }
                }
            });
            holder.tvItemMiUser.setText(userName);

            //仅在已登录且不是自己时显示关注按钮
            if (UserManager.getInstance().getUserInfo(getContext()) != null && !userId.equals(UserManager.getInstance().getUserInfo(getContext()).getUserId())) {
                holder.tvItemMiInterest.setVisibility(View.VISIBLE);
                // Each relation constant has its own label, text colour and button background;
                // following and mutual-following both count as already followed when the button is
                // clicked.
                if (Constant.RELATION_NOT_INTERESTING.equals(relation)) {
                    holder.tvItemMiInterest.setText("+ 关注");
                    holder.tvItemMiInterest.setTextColor(getResources().getColor(R.color.fontWhite));
                    holder.tvItemMiInterest.setBackgroundResource(R.mipmap.btn03);
                } else if (Constant.RELATION_INTERESTING.equals(relation)) {
                    holder.tvItemMiInterest.setText("已关注");
                    holder.tvItemMiInterest.setTextColor(getResources().getColor(R.color.colorPrimary));
                    holder.tvItemMiInterest.setBackgroundResource(R.mipmap.btn04);
                } else if (Constant.RELATION_MUTUAL_INTERESTING.equals(relation)) {
                    holder.tvItemMiInterest.setText("互为关注");
                    holder.tvItemMiInterest.setTextColor(getResources().getColor(R.color.fontWhite));
                    holder.tvItemMiInterest.setBackgroundResource(R.mipmap.btn03);
                }

                holder.tvItemMiInterest.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Following someone new happens at once; any other relation asks for
                        // confirmation before unfollowing.
                        if (Constant.RELATION_NOT_INTERESTING.equals(relation)) {
                            updateFollow(userId, "0", null);
                        } else {
                            openDialog(userId, position);
                        }
                    }
                });
            } else {
                holder.tvItemMiInterest.setVisibility(View.GONE);
            }

            holder.tvItemMiUser.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping your own row opens MyStreetPhotoActivity with no extras. Any other
                    // user opens PersonalHomepageActivity with that user's id.
                    if (UserManager.getInstance().getUserInfo(getContext()) != null && UserManager.getInstance().getUserInfo(getContext()).getUserId().equals(userId)) {
                        Intent intent = new Intent(MyInterestingActivity.this, MyStreetPhotoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(intent, 0);
                    } else {
                        Intent intent = new Intent(MyInterestingActivity.this, PersonalHomepageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("userId", userId);
                        startActivityForResult(intent, 0);
                    }
                }
            });
            return convertView;
        }
    }

    /**
     * 列表项视图持有者
     */
    public final class InterestingItemViewHolder {
        public TextView tvItemMiUser;
        public TextView tvItemMiInterest;
        public RelativeLayout rlItemMiContainer;
    }

    /**
     * 接口方法
     */
    @Override
    public void onRefresh() {
        // The refresh asks for page 1; the counter is reset only when its answer arrives, so a
        // failed refresh leaves it in step with the rows still shown.
        getFollowList(STATUS_REFRESH);
    }

    @Override
    public void onLoadMore() {
        // Requests page currentPageNo + 1 and appends the result to the list.
        getFollowList(STATUS_MORE);
    }
}
