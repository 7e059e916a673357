/*
 * Base screen that inflates a subclass's layout and top menu and routes activity results. It also
 * swallows a touch-down that comes within 200 ms of the last accepted one. A RESULT_OK result
 * whose extras name a page under the R.string.toPage key is handled here if the name equals this
 * class. Otherwise it is relayed up by finishing with the same data, so a result can unwind
 * several screens to reach its target. Subclasses override the empty doResult hooks and may use
 * the soft-keyboard helpers.
 */
package com.garteno.yarnstreet.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garteno.yarnstreet.R;
import com.garteno.yarnstreet.util.CommonUtil;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Integer.MIN_VALUE works as a none marker: a subclass that returns it skips
        // setContentView or the top menu.
        if (Integer.MIN_VALUE != getLayoutXmlRes()) {
            setContentView(getLayoutXmlRes());
        }
        if (Integer.MIN_VALUE != getMenuXmlRes()) {
            CommonUtil.setTopMenu(this, getMenuXmlRes());
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes the event, so a too-quick ACTION_DOWN reaches no view, while
        // later events of that gesture still go to super.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if(isFastDoubleClick()){
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        doActivityResult(requestCode, resultCode, data);
    }

    /**
     * 接收回传数据
     *
     * @param requestCode 请求码，用于分类接收返回
     * @param resultCode  结果码
     * @param data        携带数据
     */
    private void doActivityResult(int requestCode, int resultCode, Intent data) {
        // Routing to doResultForToPageThis or doResultForToPageOther happens first, and doResultOk
        // then runs in either case, even after forwarding has already called finish().
        if (resultCode == RESULT_OK) { // -1
            // 得到回传的toPage
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    String toPageName = bundle.getString(getString(R.string.toPage));
                    if (toPageName != null) {
                        // For example, a result naming
                        // com.garteno.yarnstreet.activity.HomeActivity that arrives in
                        // AgreementActivity does not match and is forwarded.
                        if (this.getClass().getName().equals(toPageName)) { // 到本页面的数据，Api继承过程中实现此方法来处理这些数据
                            doResultForToPageThis(requestCode, data);
                        } else { // 到其他页面的数据，默认实现转发，不需要Api继承过程中实现此方法了
                            doResultForToPageOther(requestCode, data);
                        }
                    }
                }
            }

            // 执行resultOk
            doResultOk(requestCode, data);
        } else if (resultCode == RESULT_CANCELED) { // 0
            // 执行resultCancel
            doResultCancel(requestCode, data);
        } else { // 可自定义resultCode
            // 执行resultCustom
            doResultCustom(requestCode, resultCode, data);
        }
    }

    protected void doResultOk(int requestCode, Intent data) {
        // 不需要要执行该方法，则不重载实现，默认是保护作用域
    }

    protected void doResultCancel(int requestCode, Intent data) {
        // 不需要要执行该方法，则不重载实现，默认是保护作用域
    }

    protected void doResultCustom(int requestCode, int resultCode, Intent data) {
        // 不需要要执行该方法，则不重载实现，默认是保护作用域
    }

    protected void doResultForToPageThis(int requestCode, Intent data) {
        // 默认实现的话，不需要执行该方法，则不重载实现，默认是保护作用域
    }

    /**
     * Passing the same Intent on as this page's result lets each page below check the toPage name
     * in turn.
     */
    protected void doResultForToPageOther(int requestCode, Intent data) {
        // 默认实现转发
        setResult(RESULT_OK, data);
        finish();
    }

    public void menuBackOnClick(View v) {
        hideSoftInputWithFocus();

        setResult(RESULT_CANCELED);
        finish();
    }

    public void backgroundOnClick(View v) {
        hideSoftInputWithFocus();
    }

    /**
     * 核心方法，隐藏当前有焦点的视图的软键盘
     */
    protected void hideSoftInputWithFocus() {
        // Uses the focused view's window token; nothing happens when no view has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        View focusView = getCurrentFocus();
        if (imm != null && focusView != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0); // 隐藏软键盘
        }
    }

    /**
     * <p>放在Activity的dispatchTouchEvent方法中</p>
     * <p>核心方法，隐藏软键盘，Txt无焦点时无效</p>
     *
     * @param ev MotionEvent
     */
    protected void hideSoftInputWithTouch(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isShouldHideInput(v, ev)) { // 应该隐藏软键盘时，隐藏软键盘
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
    }


    /**
     * True only when the focused view is an EditText and the touch falls outside its window
     * bounds, which are compared strictly. For an EditText at (100, 200) of size 300x50, a touch
     * counts as inside when 100<x<400 and 200<y<250, so a touch at (50, 220) returns true.
     */
    private boolean isShouldHideInput(View v, MotionEvent event) {
        if (v != null && (v instanceof EditText)) { // 只处理EditText相关事件
            int[] leftTop = {0, 0};
            // 获取输入框当前的location位置
            v.getLocationInWindow(leftTop);
            int left = leftTop[0];
            int top = leftTop[1];
            int bottom = top + v.getHeight();
            int right = left + v.getWidth();
            if (event.getX() > left && event.getX() < right
                    && event.getY() > top && event.getY() < bottom) { // 如果是有效点击（不隐藏），否则是返回（隐藏）
                // 点击EditText的事件，忽略它。
                return false;
            } else {
                return true;
            }
        }
        // 如果焦点不是EditText则忽略
        return false;
    }

    protected Context getContext() {
        return this;
    }

    /**
     * Time of the last accepted touch-down in ms; it starts at 0, so the first touch is always
     * accepted.
     */
    long lastClickTime = 0;

    /*
         * 判断是否为快速双击
         *return false:单击，否则双击
         * */
    public boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 200) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Returns the layout resource to show, or Integer.MIN_VALUE for none.
     */
    protected abstract int getLayoutXmlRes();

    /**
     * Follows the same convention for the resource passed to CommonUtil.setTopMenu.
     */
    protected abstract int getMenuXmlRes();
}
