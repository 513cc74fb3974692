// Stand-in for the Tencent push (TPNS) notification click result.
package com.tencent.android.tpush;

public class XGPushClickedResult {
    private final String title;
    private final String content;
    private final String activityName;
    private final int actionType;

    public XGPushClickedResult(String title, String content, String activityName, int actionType) {
        this.title = title;
        this.content = content;
        this.activityName = activityName;
        this.actionType = actionType;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getActivityName() {
        return activityName;
    }

    public int getActionType() {
        return actionType;
    }

    @Override
    public String toString() {
        return "XGPushClickedResult [title=" + title + ", content=" + content
                + ", activityName=" + activityName + ", actionType=" + actionType + "]";
    }
}
