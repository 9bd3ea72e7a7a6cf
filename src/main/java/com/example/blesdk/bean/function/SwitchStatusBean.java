/*
 * Stores thirty-four independent on/off flags, each a private boolean with one is getter and one
 * set setter that read or write only that field. No constructor is declared, so a new instance
 * starts with every flag false. No method derives one flag from another or checks combinations of
 * them. Apart from storage, the only behaviour is toString, which builds a log line from
 * twenty-five of the flags. Adding a flag means declaring the field, writing its getter and
 * setter, and adding it to toString by hand if it should appear in logs.
 */
package com.example.blesdk.bean.function;

public class SwitchStatusBean {

    /**
     * isAll is stored like any other flag: setting it changes none of the per-source fields, and
     * no getter here consults it. Code that reads this bean therefore decides whether a true isAll
     * overrides the individual flags.
     */
    private boolean isAll;
    private boolean isPhoneCall;
    private boolean isSms;
    private boolean isQQ;

    private boolean isWeChat;
    private boolean isWhatsApp;
    private boolean isMessenger;
    private boolean isTwitter;

    private boolean isLinkedin;
    private boolean isInstagram;
    private boolean isFacebook;
    private boolean isLine;

    private boolean isWeWork;
    private boolean isDingDing;
    private boolean isEmail;
    private boolean isCalendar;

    private boolean isViber;
    private boolean isSkype;
    private boolean isKakaoTalk;
    private boolean isTumblr;

    private boolean isSnapchat;
    private boolean isYoutube;
    private boolean isPinterset;
    private boolean isTiktok;

    private boolean isGmail;
    private boolean isOther;

    /**
     * The eight flags from isTelegram to isMax behave like the earlier ones but are left out of
     * toString. Their values do not show when an instance is logged and have to be read through
     * their getters.
     */
    private boolean isTelegram;
    private boolean isBetween;
    private boolean isVk;
    private boolean isNaverCafe;

    private boolean isBand;
    private boolean isNetFlix;
    private boolean isWeibo;
    private boolean isMax;


    /**
     * Accessors are sorted alphabetically by name rather than by field declaration order. Each
     * getter returns its own field, with no fallback to isAll.
     */
    public boolean isAll() {
        return isAll;
    }

    public boolean isBand() {
        return isBand;
    }

    public boolean isBetween() {
        return isBetween;
    }

    public boolean isCalendar() {
        return isCalendar;
    }

    public boolean isDingDing() {
        return isDingDing;
    }

    public boolean isEmail() {
        return isEmail;
    }

    public boolean isFacebook() {
        return isFacebook;
    }

    public boolean isGmail() {
        return isGmail;
    }

    public boolean isInstagram() {
        return isInstagram;
    }

    public boolean isKakaoTalk() {
        return isKakaoTalk;
    }

    public boolean isLine() {
        return isLine;
    }

    public boolean isLinkedin() {
        return isLinkedin;
    }

    public boolean isMax() {
        return isMax;
    }

    public boolean isMessenger() {
        return isMessenger;
    }

    public boolean isNaverCafe() {
        return isNaverCafe;
    }

    public boolean isNetFlix() {
        return isNetFlix;
    }

    public boolean isOther() {
        return isOther;
    }

    public boolean isPhoneCall() {
        return isPhoneCall;
    }

    public boolean isPinterset() {
        return isPinterset;
    }

    public boolean isQQ() {
        return isQQ;
    }

    public boolean isSkype() {
        return isSkype;
    }

    public boolean isSms() {
        return isSms;
    }

    public boolean isSnapchat() {
        return isSnapchat;
    }

    public boolean isTelegram() {
        return isTelegram;
    }

    public boolean isTiktok() {
        return isTiktok;
    }

    public boolean isTumblr() {
        return isTumblr;
    }

    public boolean isTwitter() {
        return isTwitter;
    }

    public boolean isViber() {
        return isViber;
    }

    public boolean isVk() {
        return isVk;
    }

    public boolean isWeChat() {
        return isWeChat;
    }

    public boolean isWeWork() {
        return isWeWork;
    }

    public boolean isWeibo() {
        return isWeibo;
    }

    public boolean isWhatsApp() {
        return isWhatsApp;
    }

    public boolean isYoutube() {
        return isYoutube;
    }

    /**
     * Each setter names its parameter without the is prefix, so the plain assignment needs no this
     * qualifier. setAll, like the rest, writes only its own field, so turning every source on
     * takes one call to each individual setter.
     */
    public void setAll(boolean all) {
        isAll = all;
    }

    public void setBand(boolean band) {
        isBand = band;
    }

    public void setBetween(boolean between) {
        isBetween = between;
    }

    public void setCalendar(boolean calendar) {
        isCalendar = calendar;
    }

    public void setDingDing(boolean dingDing) {
        isDingDing = dingDing;
    }

    public void setEmail(boolean email) {
        isEmail = email;
    }

    public void setFacebook(boolean facebook) {
        isFacebook = facebook;
    }

    public void setGmail(boolean gmail) {
        isGmail = gmail;
    }

    public void setInstagram(boolean instagram) {
        isInstagram = instagram;
    }

    public void setKakaoTalk(boolean kakaoTalk) {
        isKakaoTalk = kakaoTalk;
    }

    public void setLine(boolean line) {
        isLine = line;
    }

    public void setLinkedin(boolean linkedin) {
        isLinkedin = linkedin;
    }

    public void setMax(boolean max) {
        isMax = max;
    }

    public void setMessenger(boolean messenger) {
        isMessenger = messenger;
    }

    public void setNaverCafe(boolean naverCafe) {
        isNaverCafe = naverCafe;
    }

    public void setNetFlix(boolean netFlix) {
        isNetFlix = netFlix;
    }

    public void setOther(boolean other) {
        isOther = other;
    }

    public void setPhoneCall(boolean phoneCall) {
        isPhoneCall = phoneCall;
    }

    public void setPinterset(boolean pinterset) {
        isPinterset = pinterset;
    }

    public void setQQ(boolean QQ) {
        isQQ = QQ;
    }

    public void setSkype(boolean skype) {
        isSkype = skype;
    }

    public void setSms(boolean sms) {
        isSms = sms;
    }

    public void setSnapchat(boolean snapchat) {
        isSnapchat = snapchat;
    }

    public void setTelegram(boolean telegram) {
        isTelegram = telegram;
    }

    public void setTiktok(boolean tiktok) {
        isTiktok = tiktok;
    }

    public void setTumblr(boolean tumblr) {
        isTumblr = tumblr;
    }

    public void setTwitter(boolean twitter) {
        isTwitter = twitter;
    }

    public void setViber(boolean viber) {
        isViber = viber;
    }

    public void setVk(boolean vk) {
        isVk = vk;
    }

    public void setWeChat(boolean weChat) {
        isWeChat = weChat;
    }

    public void setWeWork(boolean weWork) {
        isWeWork = weWork;
    }

    public void setWeibo(boolean weibo) {
        isWeibo = weibo;
    }

    public void setWhatsApp(boolean whatsApp) {
        isWhatsApp = whatsApp;
    }

    public void setYoutube(boolean youtube) {
        isYoutube = youtube;
    }


    /**
     * Lists the flags from isPhoneCall to isOther in declaration order and leaves out isAll and
     * the eight flags after isOther. A new instance prints isPhoneCall=false, isSms=false and so
     * on through isOther=false. Two labels differ from their fields, eMail for isEmail and
     * isKakatalk for isKakaoTalk, so search log output by label.
     */
    @Override
    public String toString() {
        return "SwitchStatusBean{" +
                "isPhoneCall=" + isPhoneCall +
                ", isSms=" + isSms +
                ", isQQ=" + isQQ +
                ", isWeChat=" + isWeChat +
                ", isWhatsApp=" + isWhatsApp +
                ", isMessenger=" + isMessenger +
                ", isTwitter=" + isTwitter +
                ", isLinkedin=" + isLinkedin +
                ", isInstagram=" + isInstagram +
                ", isFacebook=" + isFacebook +
                ", isLine=" + isLine +
                ", isWeWork=" + isWeWork +
                ", isDingDing=" + isDingDing +
                ", eMail=" + isEmail +
                ", isCalendar=" + isCalendar +
                ", isViber=" + isViber +
                ", isSkype=" + isSkype +
                ", isKakatalk=" + isKakaoTalk +
                ", isTumblr=" + isTumblr +
                ", isSnapchat=" + isSnapchat +
                ", isYoutube=" + isYoutube +
                ", isPinterset=" + isPinterset +
                ", isTiktok=" + isTiktok +
                ", isGmail=" + isGmail +
                ", isOther=" + isOther +
                '}';
    }
}
