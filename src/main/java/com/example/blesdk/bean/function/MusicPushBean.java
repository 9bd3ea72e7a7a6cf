package com.example.blesdk.bean.function;

/**
 * 音乐推送
 */

public class MusicPushBean {
    /**
     * 控制主体
     * CONTROLLER_MUSIC  = 0x00;
     * CONTROLLER_DIAL    = 0x01;
     * CONTROLLER_FIND   = 0x02;
     * CONTROLLER_HEAR  = 0x03;
     * CONTROLLER_GPS    = 0x04;
     * CONTROLLER_CAMERA    = 0x05;
     */
    private int entity;
    /**
     * 控制行为
     * MUSIC_STATE   音乐播放状态
     * MUSIC_NAME 音乐名字
     * MUSIC_VOLUME   音量
     * MUSIC_PRE_NEXT 歌曲切换
     */
    private int attr;
    /**
     * attr是MUSIC_STATE，00则为播放，numContent不为空，否则为未播放
     * attr是MUSIC_NAME，numContent为歌曲名字的值
     * attr是Music_Volume,numContent为0推表示减，1表示加
     * attr是Music_PRE_NEXT,numContent为0推表示上一曲，1表示下一曲
     *
     */
    private String content;

    public int getAttr() {
        return attr;
    }

    /**
     * content is a String even for volume and track switching, where it holds "0" or "1", so
     * compare it as text.
     */
    public String getContent() {
        return content;
    }

    /**
     * entity defaults to 0, the music controller in the list above.
     */
    public int getEntity() {
        return entity;
    }

    public void setAttr(int attr) {
        this.attr = attr;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEntity(int entity) {
        this.entity = entity;
    }

    @Override
    public String toString() {
        // Space-separated output, unlike the brace form the other beans print.
        return "entity " + entity + " attr " + attr + " content " + content;
    }
}
