/*
 * Stores which child-app features the device supports, one int per feature. Several fields are bit
 * masks rather than yes/no flags, so callers should test single bits.
 */
package com.example.blesdk.bean.function;

/**
 * 应用名称
 */

public class GameChildAppBean {
    /**
     * The bit values add up: a value of 5 means text (1) and audio (4) are both supported.
     */
    private int isLearningCards;//是否支持识字卡片（文字1，图片2，音频4，表情8）
    private int isBedtimeStories;//是否支持熄灯故事（图片1，文字2，音频4，表情8）
    private int isMusic;//是否支持音乐功能（图片1，控制2，情感8）
    private int isAudioStory;//是否支持熏陶故事（图片1，文字2，音频4）
    private int isChildGame;//是否支持儿童游戏
    /**
     * Bits 0 to 5 each stand for one expression; for example, a value of 3 (bits 0 and 1) means
     * expressions 1 and 2 are supported.
     */
    private int isAll;//是否支持表情（bit0-bit5 表示表情1-表情6，0不支持，1支持）

    public int getIsAll() {
        return isAll;
    }

    public int getIsAudioStory() {
        return isAudioStory;
    }

    public int getIsBedtimeStories() {
        return isBedtimeStories;
    }

    public int getIsChildGame() {
        return isChildGame;
    }

    public int getIsLearningCards() {
        return isLearningCards;
    }

    public int getIsMusic() {
        return isMusic;
    }

    public void setIsAll(int isAll) {
        this.isAll = isAll;
    }

    public void setIsAudioStory(int isAudioStory) {
        this.isAudioStory = isAudioStory;
    }

    public void setIsBedtimeStories(int isBedtimeStories) {
        this.isBedtimeStories = isBedtimeStories;
    }

    public void setIsChildGame(int isChildGame) {
        this.isChildGame = isChildGame;
    }

    public void setIsLearningCards(int isLearningCards) {
        this.isLearningCards = isLearningCards;
    }

    public void setIsMusic(int isMusic) {
        this.isMusic = isMusic;
    }
}
