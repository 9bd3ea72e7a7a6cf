/*
 * Carries one pushed phone message for the device: a time value, a numeric type (1 QQ, 2 WeChat, 3
 * SMS), an app id string, a title and the content. The setters store values unchanged, so msgType
 * and appId are not checked against each other.
 */
package com.example.blesdk.bean.function;

/**
 * 消息推送
 * timeMill:qq->戳一戳，qq红包
 * timeMill:wechat->戳一戳，朋友圈
 * timeMill:sms->没有数据，空
 */

public class MsgPushBean {
    private long timeMill;
    private int msgType;//1为qq，2为微信,3为短信
    private String appId;//"qq","wechat","sms"
    private String title;//[新消息]或者是 发来的微信或QQ消息或者发件人名字
    private String content;//消息内容

    public String getAppId() {
        return appId;
    }

    public String getContent() {
        return content;
    }

    public int getMsgType() {
        return msgType;
    }

    public long getTimeMill() {
        return timeMill;
    }

    public String getTitle() {
        return title;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    public void setTimeMill(long timeMill) {
        this.timeMill = timeMill;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // toString quotes the string fields, so an unset appId, title or content prints as 'null'.
        return "MsgPushBean{" +
                "timeMill=" + timeMill +
                ", msgType=" + msgType +
                ", appId='" + appId + '\'' +
                ", title='" + title + '\'' +
                ", content='" + content + '\'' +
                '}';
    }
}
