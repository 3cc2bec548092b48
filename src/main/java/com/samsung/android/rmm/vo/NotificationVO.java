package com.samsung.android.rmm.vo;

import android.content.Context;
import android.content.Intent;

import com.samsung.android.rmm.notification.RLCNotification;

import java.io.Serializable;

/**
 * One notice for RLCNotification and DialogActivity. Type 1000 is the message notification, which
 * can be dismissed; type 1001 the blink notification, which cannot. The type is also the
 * notification id.
 */
public class NotificationVO implements Serializable {

    /**
     * Fixed, so a serialized instance still reads after a field is added, the new field at its
     * default.
     */
    private static final long serialVersionUID = 1L;

    private int type;
    private boolean disableFlag;
    private String titleMsg;
    private String tickerMsg;
    private String contentMsg;
    private String requestor;
    private String telMsg;
    private String url;

    /**
     * Leaves every string null, type 0 and disableFlag false, unlike the Intent constructor, which
     * gives "" for strings.
     */
    public NotificationVO() {
    }

    /**
     * Takes the extras msg, requestor, tel and iconUrl the way PreferencesUtil.getNotiData takes
     * the stored ones: cancelFlag true makes a message notification, false a blink notification,
     * the requestor is also title and ticker, and a missing extra reads "".
     */
    public NotificationVO(Context context, Intent intent, boolean cancelFlag) {
        type = cancelFlag ? RLCNotification.NORMAL_NOTI_ID : RLCNotification.BLINK_NOTI_ID;
        // disableFlag and the type both follow cancelFlag, so they always agree for this
        // constructor.
        disableFlag = cancelFlag;
        contentMsg = getExtra(intent, "msg");
        titleMsg = getExtra(intent, "requestor");
        // Title, ticker and requestor start as one string; each setter changes only its own field.
        tickerMsg = titleMsg;
        requestor = titleMsg;
        telMsg = getExtra(intent, "tel");
        url = getExtra(intent, "iconUrl");
    }

    private static String getExtra(Intent intent, String key) {
        String value = intent.getStringExtra(key);
        // getStringExtra gives null for an absent extra or one that is not a String; both read as
        // "".
        return value == null ? "" : value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean canDisable() {
        return disableFlag;
    }

    public void setDisableFlag(boolean disableFlag) {
        this.disableFlag = disableFlag;
    }

    public String getTitleMsg() {
        return titleMsg;
    }

    public void setTitleMsg(String titleMsg) {
        this.titleMsg = titleMsg;
    }

    public String getTickerMsg() {
        return tickerMsg;
    }

    public void setTickerMsg(String tickerMsg) {
        this.tickerMsg = tickerMsg;
    }

    public String getContentMsg() {
        return contentMsg;
    }

    public void setContentMsg(String contentMsg) {
        this.contentMsg = contentMsg;
    }

    public String getRequestor() {
        return requestor;
    }

    public void setRequestor(String requestor) {
        this.requestor = requestor;
    }

    public String getTelMsg() {
        return telMsg;
    }

    public void setTelMsg(String telMsg) {
        this.telMsg = telMsg;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
