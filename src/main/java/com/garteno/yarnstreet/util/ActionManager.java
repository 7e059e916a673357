/*
 * Holds one auth-complete listener and one share-complete listener for the whole process, reached
 * through a lazily created singleton. One screen registers a listener with a setter, and other
 * code fetches it with the getter and invokes it. Each setter replaces the previous listener, and
 * passing null clears it.
 */
package com.garteno.yarnstreet.util;

import android.os.Bundle;

import java.io.Serializable;

/**
 * 重要逻辑状态中心
 */
public class ActionManager implements Serializable {

    private static class SingletonHolder {
        private static final ActionManager INSTANCE = new ActionManager();

        /**
         * The listeners live in static fields of the holder, not in the instance, so every caller
         * of getInstance sees the same pair; both are null until set.
         */
        private static OnAuthCompleteListener onAuthCompleteListener = null;
        private static OnShareCompleteListener onShareCompleteListener = null;
    }

    public interface OnCloseAuthPageListener {
        public void onCloseAuthPage();
    }

    public interface OnAuthCompleteListener {
        public void onAuthSuccess(Bundle values, OnCloseAuthPageListener onCloseAuthPageListener);
    }
    
    public interface OnShareCompleteListener {
        public void onShareSuccess();
        public void onShareCancel();
        public void onShareFailure();
    }

    public static ActionManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ActionManager() {
    }

    public OnAuthCompleteListener getOnAuthCompleteListener() {
        return SingletonHolder.onAuthCompleteListener;
    }

    public void setOnAuthCompleteListener(OnAuthCompleteListener onAuthCompleteListener) {
        SingletonHolder.onAuthCompleteListener = onAuthCompleteListener;
    }

    public OnShareCompleteListener getOnShareCompleteListener() {
        return SingletonHolder.onShareCompleteListener;
    }

    public void setOnShareCompleteListener(OnShareCompleteListener onShareCompleteListener) {
        SingletonHolder.onShareCompleteListener = onShareCompleteListener;
    }
}
