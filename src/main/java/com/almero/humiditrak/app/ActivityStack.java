/*
 * Keeps one process-wide stack of live activities so that they can all be closed together. Callers
 * get the shared instance from getInstance, push each activity as it starts and remove it when it
 * ends; finishAll then finishes every entry still held.
 */
package com.almero.humiditrak.app;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack {
    private static ActivityStack instance;
    // Stack to push Activities
    private Stack<Activity> activities = new Stack<Activity>();

    /**
     * ActivityStack 构造器，创建一个单例模式的Activity堆栈
     */
    private ActivityStack() {
        super();
    }

    public static ActivityStack getInstance() {
        if (instance == null) {
            instance = new ActivityStack();
        }
        return instance;
    }

    /**
     * 添加Activities到堆栈操作
     *
     * @param activity 传入栈堆的 activity
     */
    public void push(Activity activity) {
        activities.add(activity);
    }

    /**
     * 从 Activity 堆栈中移除
     *
     * @param activity 要移除的Activity
     */
    public void remove(Activity activity) {
        if (activity != null) {
            activities.remove(activity);
        }
    }

    /**
     * 从堆栈中移除所有 Activities 操作
     */
    public void finishAll() {
        // Every held activity is finished first and only then is the stack emptied, so the next
        // push starts from an empty stack.
        for (Activity activity : activities) {
            activity.finish();
        }
        activities.clear();
    }

}
