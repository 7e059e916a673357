/*
 * Shows the signed-in user's private-letter conversations in a list with pull-to-refresh and
 * load-more, fetched from the server one page at a time. getLetterList posts the request in one of
 * four modes: first load, refresh, load more or reload. setStatus then merges the returned rows
 * into letterList, the same list the adapter reads, and stops the list's refresh or load-more
 * indicator. currentPageNo is shared between these steps: refresh resets it to 0, load more asks
 * for the page after it, and a reload fetches every counted page in one request. Each row can open
 * the conversation, the other user's page, or a delete dialog whose confirmation posts the delete
 * and then reloads.
 */
package com.garteno.yarnstreet.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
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

public class LetterActivity extends BaseActivity implements SingleColumnXListView.IXListViewListener {
    /**
     * Number of rows per page. A reload multiplies it by the pages already counted.
     */
    private static final int PAGE_SIZE = 10;
    /**
     * These mode codes travel with each request, so setStatus and the error handler know whether
     * to replace or append rows and which indicator to stop.
     */
    private static final int STATUS_FIRST = 1;
    private static final int STATUS_REFRESH = 2;
    private static final int STATUS_MORE = 3;
    private static final int STATUS_RELOAD = 4;

    /**
     * The adapter holds this same list object, and setStatus changes it in place. Assigning a new
     * list here would leave the adapter reading the old one.
     */
    private List<Map<String, Object>> letterList;
    private LetterListAdapter adapter;
    private SingleColumnXListView lvP83ListContainer;
    /**
     * Pages loaded so far; 0 means none yet.
     */
    private int currentPageNo = 0;

    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_letter;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_letter;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        letterList = new ArrayList<>();
        // The list and its adapter are wired before the first request, because setStatus writes
        // into letterList and notifies this adapter.
        lvP83ListContainer = (SingleColumnXListView) findViewById(R.id.lvP83ListContainer);
        adapter = new LetterListAdapter(LetterActivity.this, letterList);
        lvP83ListContainer.setAdapter(adapter);
        // Turns on the load-more footer, which calls onLoadMore through the listener set next.
        lvP83ListContainer.setPullLoadEnable(true);
        lvP83ListContainer.setXListViewListener(this);
        getLetterList(STATUS_FIRST);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to this screen, for example from a conversation opened from a row, refetches
        // all loaded pages so changes show up without shortening the list.
        getLetterList(STATUS_RELOAD);
    }

    //获取用户私信列表
    private void getLetterList(final int status) {
        String url = UrlTools.getUrl(this, R.string.getMessageList);

        Map<String, Object> params = new HashMap<String, Object>() {
            {
                // First load and refresh both start from a counter of 0, so they ask for page 1.
                // Load more asks for currentPageNo + 1, for example page 3 after two pages.
                if (status != STATUS_RELOAD) {
                    put("pagesize", PAGE_SIZE);
                    put("current", currentPageNo + 1);
                } else {
                    // Reload fetches everything already shown in one request: all loaded pages as
                    // a single first page. For example, 3 pages loaded asks for pagesize 30,
                    // current 1, so the list keeps its length. With no page counted yet it asks for
                    // one page.
                    put("pagesize", Math.max(currentPageNo, 1) * PAGE_SIZE);
                    put("current", 1);
                }

                //用户ID
                put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
            }
        };
        // A successful business response goes to setStatus with the same mode that started the
        // request.
        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                setStatus(status, resMap);
            }

            @Override
            protected void onCacheResponse(String resStr) {
                // Only responses to page-1 requests are cached, because the error path reads the
                // cache back as the first page. A load-more page stored here would replace it with
                // a later page.
                if (status == STATUS_FIRST || status == STATUS_REFRESH) {
                    CommonUtil.cacheHttpResponse(LetterActivity.this, "LetterActivity_getLetterList", resStr);
                }
            }

            @Override
            protected void onResponseError(Map<String, Object> resMap) {
                // On error, FIRST and REFRESH fall back to the cached first page. An empty cache
                // string means nothing was cached: the list is left as it is and a refresh only
                // stops its indicator. A failed load-more keeps the list and stops its indicator.
                if (status == STATUS_FIRST || status == STATUS_REFRESH) {
                    String resStr = CommonUtil.getCachedHttpResponse(LetterActivity.this, "LetterActivity_getLetterList");
                    if (resStr.length() > 0) {
                        Map<String, Object> map = HttpHelper.jsonToMap(resStr);
                        setStatus(status, map);
                    } else if (status == STATUS_REFRESH) {
                        lvP83ListContainer.stopRefresh();
                    }
                } else if (status == STATUS_MORE) {
                    lvP83ListContainer.stopLoadMore();
                }
            }
        });
    }

    private void setStatus(int status, Map<String, Object> resMap) {
        // The response must carry data.info as a list of row maps. The cast is unchecked, so any
        // other shape fails here at run time.
        List<Map<String, Object>> infoList = (List<Map<String, Object>>) ((Map) resMap.get("data")).get("info");

        // The page counter moves only when a request returns rows. An empty page leaves it
        // unchanged, so the next load-more asks for the same page again. A reload shifts it only
        // from 0, when it has read the first page; otherwise it re-reads pages already counted.
        if ((status != STATUS_RELOAD || currentPageNo == 0) && infoList.size() > 0) {
            currentPageNo++;
        }

        // Every mode except load more replaces the shown rows. Load more appends to them.
        if (status != STATUS_MORE) {
            letterList.clear();
        }

        for (Map<String, Object> map : infoList) {
            letterList.add(map);
        }

        // All modes notify the adapter. Refresh and load more also stop their own indicator; first
        // load and reload start none.
        if (status == STATUS_FIRST || status == STATUS_RELOAD) {
            adapter.notifyDataSetChanged();
        } else if (status == STATUS_REFRESH) {
            adapter.notifyDataSetChanged();
            lvP83ListContainer.stopRefresh();
        } else if (status == STATUS_MORE) {
            adapter.notifyDataSetChanged();
            lvP83ListContainer.stopLoadMore();
        }
    }

    /**
     * objectId is the other user's id, and objectName is used only in the confirmation text.
     */
    private void openDialog(final String objectId, String objectName) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(LetterActivity.this);
        final AlertDialog dialog = alertDialogBuilder.create();
        // The custom layout is set on the window only after show(). The builder's own layout is
        // installed when the dialog is first shown and would otherwise overwrite it.
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        dialog.getWindow().setContentView(R.layout.dialog_ok_cancel);

        TextView tvDialogOcTitle = (TextView) dialog.findViewById(R.id.tvDialogOcTitle);
        tvDialogOcTitle.setText("删除私信");

        TextView tvDialogOcContant = (TextView) dialog.findViewById(R.id.tvDialogOcContant);
        tvDialogOcContant.setText("确定要删除" + objectName + "的私信？");

        Button btnDialogOcOk = (Button) dialog.findViewById(R.id.btnDialogOcOk);
        btnDialogOcOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming starts the delete request and closes the dialog at once, without
                // waiting for the server.
                deleteMessage(objectId);
                dialog.dismiss();
            }
        });

        Button btnDialogOcCancel = (Button) dialog.findViewById(R.id.btnDialogOcCancel);
        btnDialogOcCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    //删除与目标用户的私信
    private void deleteMessage(final String objectId) {
        // Deletes the whole conversation with objectId for the current user. Nothing is done here
        // when the request fails.
        String url = UrlTools.getUrl(this, R.string.deleteMessage);
        Map<String, Object> params = new HashMap<String, Object>() {
            {
                //用户ID
                put("userId", UserManager.getInstance().getUserInfo(LetterActivity.this).getUserId());
                //目标用户ID
                put("objectId", objectId);
            }
        };
        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                // On success, a reload refetches all counted pages, so the deleted conversation
                // disappears and the list keeps its length.
                getLetterList(STATUS_RELOAD);
            }
        });
    }

    @Override
    public void onRefresh() {
        // The rows are cleared and shown empty at once. The counter goes back to 0 so the refresh
        // request asks for page 1.
        letterList.clear();
        adapter.notifyDataSetChanged();
        currentPageNo = 0;
        getLetterList(STATUS_REFRESH);
    }

    @Override
    public void onLoadMore() {
        // Asks for the page after currentPageNo; setStatus appends it.
        getLetterList(STATUS_MORE);
    }

    /**
     * Reads rows straight from the activity's letterList, so every change made in setStatus needs
     * a notifyDataSetChanged call to reach the screen.
     */
    private class LetterListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Map<String, Object>> mData;

        public LetterListAdapter(Context context, List<Map<String, Object>> data) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = data;
        }

        public int getCount() {
            return mData.size();
        }

        public Object getItem(int position) {
            return mData.get(position);
        }

        public long getItemId(int position) {
            // The row position doubles as the id, because rows carry no numeric key used here.
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            final LetterItemViewHolder holder;
            // A new row view is inflated only when no recycled one is offered. Its child views are
            // looked up once and kept in a holder stored in the view's tag.
            if (convertView == null) {
                holder = new LetterItemViewHolder();
                convertView = mInflater.inflate(R.layout.item_letter, null);
                holder.rlP83ItemContainer = (RelativeLayout) convertView.findViewById(R.id.rlP83ItemContainer);
                holder.ibP83ItemUserPhoto = (ImageButton) convertView.findViewById(R.id.ibP83ItemUserPhoto);
                holder.tvP83ItemUserName = (TextView) convertView.findViewById(R.id.tvP83ItemUserName);
                holder.tvP83ItemLetterContent = (TextView) convertView.findViewById(R.id.tvP83ItemLetterContent);
                holder.tvP83ItemTime = (TextView) convertView.findViewById(R.id.tvP83ItemTime);
                holder.tvP83ItemDel = (Button) convertView.findViewById(R.id.tvP83ItemDel);
                convertView.setTag(holder);
            } else {
                holder = (LetterItemViewHolder) convertView.getTag();
                holder.ibP83ItemUserPhoto.setImageDrawable(null);//复用的时候第一先要清除图片
            }

            // Each getView call creates its own loader through CommonUtil, and the request always
            // asks with true as the second argument.
            final AsyncImageLoader asyncImageLoader = CommonUtil.getNewImageLoader(LetterActivity.this);
            //显示信息id
            final String messageId = (String) mData.get(position).get("messageId");
            //显示信息
            final String content = (String) mData.get(position).get("content");
            //信息状态
            final String status = (String) mData.get(position).get("status");
            //建立时间
            final String createTime = (String) mData.get(position).get("createTime");
            //显示用户id
            final String showUserId = (String) mData.get(position).get("showUserId");
            //显示用户昵称
            final String showUserName = (String) mData.get(position).get("showUserName");
            //显示用户头像
            final String showImage = UrlTools.getImgAbsPath(LetterActivity.this, (String) mData.get(position).get("showImage"));
            // The view is tagged with the url it waits for, so an image that arrives after the view
            // was reused for another row is dropped.
            holder.ibP83ItemUserPhoto.setTag(showImage);
            asyncImageLoader.downloadImage(showImage, true, new AsyncImageLoader.ImageCallback() {
                @Override
                public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                    if (bitmap != null && imageUrl.equals(holder.ibP83ItemUserPhoto.getTag())) {
                        holder.ibP83ItemUserPhoto.setImageBitmap(bitmap);
                    }
                }
            });

            holder.tvP83ItemUserName.setText(showUserName);
            holder.tvP83ItemLetterContent.setText(content);
            holder.tvP83ItemTime.setText(createTime);

            //点击个人头像跳转
            holder.ibP83ItemUserPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Tapping the photo of the signed-in user opens their own street-photo screen;
                    // any other user opens that user's profile, with userId in the intent.
                    if (UserManager.getInstance().getUserInfo(getContext()).getUserId().equals(showUserId)) {
                        Intent intent = new Intent(LetterActivity.this, MyStreetPhotoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(intent, 0);
                    } else {
                        Intent intent = new Intent(LetterActivity.this, PersonalHomepageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("userId", showUserId);
                        startActivityForResult(intent, 0);
                    }
                }
            });

            // Rows are colored by read state, using the two status constants.
            if (Constant.STATUS_MSG_NOT_READ.equals(status)) {
                holder.rlP83ItemContainer.setBackgroundColor(getResources().getColor(R.color.colorNewMsg));
            } else if (Constant.STATUS_MSG_READ.equals(status)) {
                holder.rlP83ItemContainer.setBackgroundColor(getResources().getColor(R.color.backgroundLightGray));
            }

            holder.rlP83ItemContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the conversation with the other user, passing their id, nickname and
                    // the absolute photo url built above.
                    Intent intent = new Intent(LetterActivity.this, SendLetterActivity.class);
                    //接收用户ID
                    intent.putExtra("targetUserId", showUserId);
                    //接收用户昵称
                    intent.putExtra("targetUserName", showUserName);
                    //接收用户头像
                    intent.putExtra("targetUserPhoto", showImage);
                    startActivityForResult(intent, 0);
                }
            });

            // Delete works on the other user's id, not on messageId. It removes the whole
            // conversation with that user.
            holder.tvP83ItemDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //删除对话框的显示
                    openDialog(showUserId, showUserName);
                }
            });
            return convertView;
        }
    }

    /**
     * Holds one row's child views so that a recycled row can be filled without looking them up
     * again.
     */
    public final class LetterItemViewHolder {
        public RelativeLayout rlP83ItemContainer;
        public ImageButton ibP83ItemUserPhoto;
        public TextView tvP83ItemUserName;
        public TextView tvP83ItemLetterContent;
        public TextView tvP83ItemTime;
        public Button tvP83ItemDel;

    }
}
