/*
 * Shows a private letter conversation with one target user and lets the current user send new
 * letters. The target's id, name and photo arrive as intent extras. History arrives page by page,
 * first in onCreate and then on each pull-to-refresh. Each page is reversed and placed ahead of
 * the letters already in letterList, which the adapter reads directly. A sent letter is not
 * reloaded; it is appended locally once the server confirms it. currentPageNo counts the non-empty
 * pages received and sets the next page requested. The first page is cached per target user and
 * replayed when a later first load fails.
 */
package com.garteno.yarnstreet.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.garteno.yarnstreet.view.KeyboardListenRelativeLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.maxwin.view.PullToMoreXListView;

public class SendLetterActivity extends BaseActivity implements PullToMoreXListView.IXListViewListener {

    /**
     * Set from intent extras in onCreate and left null if no extras came. For each row, getView
     * compares a letter's userId with targetUserId to pick the side it is drawn on.
     */
    private String targetUserId;
    private String targetUserName;
    private String targetUserPhoto;

    /**
     * The adapter holds this same list instance. It is cleared and refilled in place and never
     * reassigned, so changes appear after notifyDataSetChanged.
     */
    private List<Map<String, Object>> letterList;
    private LetterListAdapter adapter;
    private PullToMoreXListView lvP831ListContainer;

    /**
     * Counts non-empty pages received. Each request asks for currentPageNo + 1, so the first
     * request is page 1. An empty page leaves the count unchanged, so the next refresh asks for
     * the same page again.
     */
    private int currentPageNo = 0;
    private static final int PAGE_SIZE = 10;
    /**
     * Tell the callbacks whether a load is the initial one, which writes and can fall back to the
     * cache, or a pull-to-refresh, which must stop the refresh indicator.
     */
    private static final int STATUS_FIRST = 1;
    private static final int STATUS_REFRESH = 2;

    @Override
    protected int getLayoutXmlRes() {
        return R.layout.activity_send_letter;
    }

    @Override
    protected int getMenuXmlRes() {
        return R.layout.menu_send_letter;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            targetUserId = bundle.getString("targetUserId");
            targetUserName = bundle.getString("targetUserName");
            targetUserPhoto = bundle.getString("targetUserPhoto");
        }

        // 动态设置ActionBar中TextView的内容
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The ActionBar uses a custom view, and its tvTitle shows the other user's name from
            // the extras.
            TextView tvTitle = (TextView) actionBar.getCustomView().findViewById(R.id.tvTitle);
            tvTitle.setText(targetUserName);
        }


        // 初始化信件列表
        letterList = new ArrayList<>();
        lvP831ListContainer = (PullToMoreXListView) findViewById(R.id.lvP831ListContainer);
        adapter = new LetterListAdapter(this, letterList);
        lvP831ListContainer.setAdapter(adapter);
        // Bottom loading is off, so older letters arrive only through pull-to-refresh in
        // onRefresh.
        lvP831ListContainer.setPullLoadEnable(false);
        lvP831ListContainer.setXListViewListener(this);

        lvP831ListContainer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping any row only dismisses the keyboard; rows have no other click action.
                hideSoftInputWithFocus();
            }
        });

        KeyboardListenRelativeLayout rlP831BaseContainer = (KeyboardListenRelativeLayout) findViewById(R.id.rlP831BaseContainer);
        rlP831BaseContainer.setOnKeyboardStateChangedListener(new KeyboardListenRelativeLayout.IOnKeyboardStateChangedListener() {
            @Override
            public void onKeyboardStateChanged(int state) {
                // keyboard shown: scroll to the latest letter
                if (state == KeyboardListenRelativeLayout.KEYBOARD_STATE_SHOW) {
                    lvP831ListContainer.setSelection(adapter.getCount() - 1);
                }
            }
        });

        // 获取第一页
        getLetterList(STATUS_FIRST);
    }

    /**
     * Input that is empty or only whitespace is ignored because the trimmed text must be
     * non-empty. The field is cleared only after the server confirms the send.
     */
    public void btnP831SendMessageOnClick(View view) {
        EditText etP831Message = (EditText) findViewById(R.id.etP831Message);
        final String content = etP831Message.getText().toString().trim();
        if (content.length() > 0) {
            sendMessage(content);
        }
    }

    /**
     * Posts sender, receiver and content to the sendMessage endpoint. On success it builds a local
     * letter map with the keys getView reads, appends it at the bottom and scrolls there, so the
     * conversation does not have to be reloaded.
     */
    private void sendMessage(final String content) {
        String url = UrlTools.getUrl(this, R.string.sendMessage);
        Map<String, Object> params = new HashMap<String, Object>(){
            {
                put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
                put("receiveId", targetUserId);
                put("content", content);
            }
        };
        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                // 信件发送成功
                Map<String, Object> letter = new HashMap<String, Object>();
                letter.put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
                letter.put("receiveId", targetUserId);
                letter.put("content", content);
                // A letter sent from this screen is stored with the read status constant.
                letter.put("status", Constant.STATUS_MSG_READ);
                // Formatted with CommonUtil so that getView can parse it back with strToDate for
                // the five-minute gap check.
                letter.put("createTime", CommonUtil.getDateTimeStr(new Date()));
                // Appended at the end because the list runs with the latest letter last, which is
                // why the selection below targets the final index.
                letterList.add(letter);
                adapter.notifyDataSetChanged();
                lvP831ListContainer.setSelection(adapter.getCount() - 1);

                ((EditText) findViewById(R.id.etP831Message)).setText("");
            }
        });
    }


    /**
     * Requests one page of PAGE_SIZE letters between the current user and targetUserId. For
     * example, after two non-empty pages, a refresh asks for page 3. The status argument is
     * carried into the callbacks, where it decides caching, cache fallback and stopping the
     * indicator.
     */
    private void getLetterList(final int status) {
        String url = UrlTools.getUrl(this, R.string.getMessage);
        Map<String, Object> params = new HashMap<String, Object>(){
            {
                put("pagesize", PAGE_SIZE);
                put("current", currentPageNo + 1);
                put("userId", UserManager.getInstance().getUserInfo(getContext()).getUserId());
                put("targetId", targetUserId);
            }
        };

        HttpHelper.post(url, params, new ResponseCallback(this) {
            @Override
            protected void onResponseBizOk(Map<String, Object> resMap) {
                setStatus(status, resMap);
            }

            @Override
            protected void onCacheResponse(String resStr) {
                // Only the first page is cached, under a key per target user, so it can stand in
                // when a later first load of the same conversation fails.
                if (status == STATUS_FIRST) {
                    // 缓存第一页的内容
                    CommonUtil.cacheHttpResponse(SendLetterActivity.this, "SendLetterActivity_getLetterList" + targetUserId, resStr);
                }
            }

            @Override
            protected void onResponseError(Map<String, Object> resMap) {
                // The cache fallback applies only to the first load. An empty cached string leaves
                // the list unchanged. A failed refresh keeps the list and stops its indicator.
                if (status == STATUS_FIRST) {
                    String resStr = CommonUtil.getCachedHttpResponse(SendLetterActivity.this, "SendLetterActivity_getLetterList" + targetUserId);
                    if (resStr.length() > 0) {
                        Map<String, Object> map = HttpHelper.jsonToMap(resStr);
                        setStatus(status, map);
                    }
                } else if (status == STATUS_REFRESH) {
                    lvP831ListContainer.stopRefresh();
                }
            }
        });
    }

    /**
     * Reads data.info from the response and counts the page if it has entries. It then rebuilds
     * letterList as the reversed page followed by the existing letters. For example, existing [C,
     * D] plus a page [B, A] gives [A, B, C, D]. Both statuses notify the adapter; only a refresh
     * also stops the pull indicator.
     */
    private void setStatus(final int status, Map<String, Object> resMap) {
        List<Map<String, Object>> infoList = (List<Map<String, Object>>) ((Map<String, Object>) resMap.get("data")).get("info");
        if (infoList.size() > 0) {
            currentPageNo++;
        }

        List<Map<String, Object>> mergedList = new ArrayList<>();
        for (int i=infoList.size()-1; i>=0; i--) {
            mergedList.add(infoList.get(i));
        }
        // The existing letters go after the new page, so a fetched page always lands above what is
        // already on screen.
        mergedList.addAll(letterList);

        // Cleared and refilled rather than reassigned, because the adapter keeps a reference to
        // this same list object.
        letterList.clear();
        letterList.addAll(mergedList);

        if (status == STATUS_FIRST) {
            // 第一次加载完数据后
            adapter.notifyDataSetChanged();
        } else if (status == STATUS_REFRESH) {
            // 刷新数据列表
            adapter.notifyDataSetChanged();
            lvP831ListContainer.stopRefresh();
        }
    }


    /**
     * A pull-to-refresh asks for the next page number. setStatus stops the indicator on success,
     * and onResponseError stops it on failure.
     */
    @Override
    public void onRefresh() {
        getLetterList(STATUS_REFRESH);
    }

    /**
     * No action; bottom loading is disabled in onCreate.
     */
    @Override
    public void onLoadMore() {
    }


    // BaseAdapter继承类
    private class LetterListAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        /**
         * The activity's letterList object itself, so every in-place change made by setStatus or
         * sendMessage is visible here.
         */
        private List<Map<String, Object>> mData;

        public LetterListAdapter(Context context, List<Map<String, Object>> mData) {
            this.mInflater = LayoutInflater.from(context);
            this.mData = mData;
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
            return position;
        }

        /**
         * Reuses the row's holder and decides whether to show the time line from the gap to the
         * previous letter. It then shows one of two bubbles: the other user's when the letter's
         * userId equals targetUserId, otherwise the current user's. For that side it binds the
         * photo, the text, the avatar click and copy on long press.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final LetterItemViewHolder holder;
            if (convertView == null) {
                holder = new LetterItemViewHolder();
                convertView = mInflater.inflate(R.layout.item_send_letter, null);

                holder.tvP831ItemTime = (TextView) convertView.findViewById(R.id.tvP831ItemTime);
                holder.rlP831ItemOtherContainer = (RelativeLayout) convertView.findViewById(R.id.rlP831ItemOtherContainer);
                holder.ivP831ItemOtherPhoto = (ImageView) convertView.findViewById(R.id.ivP831ItemOtherPhoto);
                holder.tvP831ItemOtherMsg = (TextView) convertView.findViewById(R.id.tvP831ItemOtherMsg);
                holder.rlP831ItemMeContainer = (RelativeLayout) convertView.findViewById(R.id.rlP831ItemMeContainer);
                holder.ivP831ItemMePhoto = (ImageView) convertView.findViewById(R.id.ivP831ItemMePhoto);
                holder.tvP831ItemMeMsg = (TextView) convertView.findViewById(R.id.tvP831ItemMeMsg);

                convertView.setTag(holder);
            } else {
                holder = (LetterItemViewHolder) convertView.getTag();
                // A recycled row still shows the previous letter's avatars. Clearing them keeps a
                // stale photo from appearing until the new download returns.
                holder.ivP831ItemOtherPhoto.setImageDrawable(null);
                holder.ivP831ItemMePhoto.setImageDrawable(null);
            }

            // A new loader for each row. Both callbacks set the image only for a non-null bitmap,
            // so a failed download leaves the avatar blank.
            final AsyncImageLoader loader = CommonUtil.getNewImageLoader(SendLetterActivity.this);

            final String messageId = (String) mData.get(position).get("messageId");
            final String userId = (String) mData.get(position).get("userId");
            final String receiveId = (String) mData.get(position).get("receiveId");
            final String content = (String) mData.get(position).get("content");
            final String createTime = (String) mData.get(position).get("createTime");

            // 判断是否显示时间戳
            String preCreateTime = null;
            if (position > 0) {
                preCreateTime = (String) mData.get(position-1).get("createTime");
            }
            if (preCreateTime != null) {
                Date currentTime = CommonUtil.strToDate(createTime);
                Date preTime = CommonUtil.strToDate(preCreateTime);
                // The gap is truncated to whole minutes. From 10:00:00 to 10:04:59 gives 4 and
                // hides the time, while 10:05:00 gives 5 and shows it. A letter older than its
                // predecessor gives a negative value and also hides it.
                long delayMinute = (currentTime.getTime() - preTime.getTime()) / 1000 / 60;
                if (delayMinute >= 5) {
                    // 大于或等于5分钟时显示时间戳
                    holder.tvP831ItemTime.setVisibility(View.VISIBLE);
                } else {
                    holder.tvP831ItemTime.setVisibility(View.GONE);
                }
            } else {
                // 第一条消息一定显示时间戳
                holder.tvP831ItemTime.setVisibility(View.VISIBLE);
            }
            // The raw createTime string is shown as received. It is set even on hidden rows, so
            // the text is current if a recycled view later shows it.
            holder.tvP831ItemTime.setText(createTime);


            // Every letter not written by targetUserId is drawn as the current user's, including
            // letters built locally in sendMessage.
            if (userId.equals(targetUserId)) {
                holder.rlP831ItemOtherContainer.setVisibility(View.VISIBLE);
                holder.rlP831ItemMeContainer.setVisibility(View.GONE);
                // The other side always uses targetUserPhoto from the intent, not a photo carried
                // by the letter.
                loader.downloadImage(targetUserPhoto, true, new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                        if (bitmap != null) {
                            holder.ivP831ItemOtherPhoto.setImageBitmap(bitmap);
                        }
                    }
                });

                holder.tvP831ItemOtherMsg.setText(content);

                // 对方头像点击事件
                holder.ivP831ItemOtherPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSoftInputWithFocus();
                        Intent intent = new Intent(SendLetterActivity.this, PersonalHomepageActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // In this branch userId equals targetUserId, so the homepage opened is the
                        // other user's.
                        intent.putExtra("userId", userId);
                        startActivityForResult(intent, 0);
                    }
                });

                // 长按事件
                holder.tvP831ItemOtherMsg.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // An empty message returns false, so the long press is not consumed and
                        // nothing is copied.
                        if (content.length() <= 0) {
                            return false;
                        }

                        // 复制文本到粘贴板
                        ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData myClip = ClipData.newPlainText("text", content);
                        myClipboard.setPrimaryClip(myClip);
                        CommonUtil.showSimpleInfo(SendLetterActivity.this, "已复制");
                        return true;
                    }
                });

            } else {
                holder.rlP831ItemOtherContainer.setVisibility(View.GONE);
                holder.rlP831ItemMeContainer.setVisibility(View.VISIBLE);
                // The current user's avatar comes from the stored user info rather than from the
                // letter.
                loader.downloadImage(UserManager.getInstance().getUserInfo(getContext()).getImage(), true, new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void onImageLoaded(Bitmap bitmap, String imageUrl) {
                        if (bitmap != null) {
                            holder.ivP831ItemMePhoto.setImageBitmap(bitmap);
                        }
                    }
                });

                holder.tvP831ItemMeMsg.setText(content);

                // 我的头像点击事件
                holder.ivP831ItemMePhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideSoftInputWithFocus();
                        // The own avatar opens MyStreetPhotoActivity without passing any user id.
                        Intent intent = new Intent(SendLetterActivity.this, MyStreetPhotoActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivityForResult(intent, 0);
                    }
                });

                // 长按事件
                holder.tvP831ItemMeMsg.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Same guard as the other side: empty content returns false, so nothing is
                        // copied and the press is not consumed.
                        if (content.length() <= 0) {
                            return false;
                        }

                        // 复制文本到粘贴板
                        ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData myClip = ClipData.newPlainText("text", content);
                        myClipboard.setPrimaryClip(myClip);
                        CommonUtil.showSimpleInfo(SendLetterActivity.this, "已复制");
                        return true;
                    }
                });
            }

            return convertView;
        }

    }

    /**
     * Stored as the tag on each inflated row, so recycled rows skip the findViewById lookups.
     * getView toggles the Other and Me containers so that exactly one side is visible per row.
     */
    public final class LetterItemViewHolder {
        public TextView tvP831ItemTime;
        public RelativeLayout rlP831ItemOtherContainer;
        public ImageView ivP831ItemOtherPhoto;
        public TextView tvP831ItemOtherMsg;
        public RelativeLayout rlP831ItemMeContainer;
        public ImageView ivP831ItemMePhoto;
        public TextView tvP831ItemMeMsg;
    }
}
