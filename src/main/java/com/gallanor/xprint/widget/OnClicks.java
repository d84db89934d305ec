/*
 * Click listener base that, when given a non-empty type, stores a log entry with that type as the
 * event id and the click time in seconds, then hands the click to the subclass's signClick.
 */
package com.gallanor.xprint.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.gallanor.xprint.utils.LogMessageList;

/**
 * 带点击日志记录的点击监听
 */

public abstract class OnClicks implements View.OnClickListener {
    private long currentTimeMillis;//时间戳
    private Context context;
    private String type;

    public OnClicks(Context context, String type) {
        this.context = context;
        this.type = type;
    }

    @Override
    public void onClick(View view) {
        //保存日志
        if (!TextUtils.isEmpty(type)) {
            LogMessageList.LogList logList = new LogMessageList.LogList();
            logList.event_id = type;
            // Integer division truncates milliseconds to whole seconds; 1999 ms becomes 1.
            logList.create_time = System.currentTimeMillis() / 1000;
            LogMessageList.addLogMessage(logList, context);
        }
        //执行点击事件，供子方法使用
        signClick(view);
    }

    //供子类实现的点击监听
    public abstract void signClick(View view);
}
